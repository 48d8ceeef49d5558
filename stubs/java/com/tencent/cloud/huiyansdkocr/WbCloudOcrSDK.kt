// Stand-in for Tencent's ID-card OCR SDK (not served). Tencent's cloud recognition and the camera are
// not rebuilt: login checks the ticket (a blank field fails), the scan screen opens, finishing it
// gives a successful result for the order, and back gives a cancel error (41000).
package com.tencent.cloud.huiyansdkocr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.cloud.huiyansdkocr.ui.OcrActivity
import java.io.Serializable

class ResultOfIdCard(val orderNo: String, val ocrId: String)

class WbCloudOcrSDK private constructor() {
  private var inputData: InputData? = null
  private var scanListener: IDCardScanResultListener? = null
  private var result: ResultOfIdCard? = null

  enum class WBOCRTYPEMODE { WBOCRSDKTypeNormal, WBOCRSDKTypeFrontSide, WBOCRSDKTypeBackSide }

  class InputData(
    val orderNo: String,
    val openApiAppId: String,
    val openApiAppVersion: String,
    val openApiNonce: String,
    val openApiUserId: String,
    val openApiSign: String,
    val keyLicence: String?,
  ) : Serializable

  interface OcrLoginListener {
    fun onLoginSuccess()
    fun onLoginFailed(errorCode: String, errorMsg: String)
  }

  fun interface IDCardScanResultListener {
    fun onFinish(resultCode: String, resultMsg: String)
  }

  fun init(context: Context, data: Bundle, listener: OcrLoginListener) {
    @Suppress("DEPRECATION")
    val input = data.getSerializable(INPUT_DATA) as? InputData
    val blank = if (input == null) "inputData" else listOf(
      "orderNo" to input.orderNo, "appId" to input.openApiAppId, "version" to input.openApiAppVersion,
      "nonce" to input.openApiNonce, "userId" to input.openApiUserId, "sign" to input.openApiSign,
    ).firstOrNull { it.second.isBlank() }?.first
    Handler(Looper.getMainLooper()).post {
      if (blank != null) {
        listener.onLoginFailed("-20000", "传入参数有误: $blank is empty")
      } else {
        inputData = input
        listener.onLoginSuccess()
      }
    }
  }

  fun startActivityForOcr(context: Context, listener: IDCardScanResultListener, mode: WBOCRTYPEMODE) {
    checkNotNull(inputData) { "init has not succeeded" }
    scanListener = listener
    result = null
    context.startActivity(Intent(context, OcrActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  fun getResultReturn(): ResultOfIdCard? = result

  /** The scan screen closed: finished through, or backed out of. */
  internal fun finish(completed: Boolean) {
    val input = inputData ?: return
    val listener = scanListener ?: return
    inputData = null
    scanListener = null
    if (completed) {
      result = ResultOfIdCard(input.orderNo, "ocr-" + input.orderNo + "-" + input.openApiNonce)
      listener.onFinish(SUCCESS, "识别成功")
    } else {
      listener.onFinish(USER_CANCEL, "用户取消")
    }
  }

  companion object {
    const val INPUT_DATA = "inputData"
    const val SUCCESS = "0"
    const val USER_CANCEL = "41000"
    private val instance = WbCloudOcrSDK()

    fun getInstance(): WbCloudOcrSDK = instance
  }
}
