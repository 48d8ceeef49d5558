// Stand-in for Tencent's face verification SDK (not served). Tencent's cloud verification is not
// rebuilt: login checks the ticket (a blank field fails), the verification screen opens, finishing
// it gives a successful result for the order, and back gives a cancel error (41000).
package com.tencent.cloud.huiyansdkface.facelight.api

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult
import com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity
import java.io.Serializable
import java.security.MessageDigest

object WbCloudFaceContant {
  const val INPUT_DATA = "inputData"
  const val IS_ENABLE_LOG = "isEnableLog"
}

class WbCloudFaceVerifySdk private constructor() {
  private var inputData: InputData? = null
  private var resultListener: WbCloudFaceVerifyResultListener? = null

  class InputData(
    val faceId: String,
    val agreementNo: String,
    val openApiAppId: String,
    val openApiAppVersion: String,
    val openApiNonce: String,
    val userId: String,
    val openApiSign: String,
    val verifyMode: String,
    val keyLicence: String,
  ) : Serializable

  fun initSdk(context: Context, data: Bundle, listener: WbCloudFaceVerifyLoginListener) {
    @Suppress("DEPRECATION")
    val input = data.getSerializable(WbCloudFaceContant.INPUT_DATA) as? InputData
    val blank = if (input == null) "inputData" else listOf(
      "faceId" to input.faceId, "orderNo" to input.agreementNo, "appId" to input.openApiAppId,
      "version" to input.openApiAppVersion, "nonce" to input.openApiNonce, "userId" to input.userId,
      "sign" to input.openApiSign, "licence" to input.keyLicence,
    ).firstOrNull { it.second.isBlank() }?.first
    Handler(Looper.getMainLooper()).post {
      if (blank != null) {
        listener.onLoginFailed(WbFaceError(WbFaceError.WBFaceErrorDomainParams, "11000", "传入参数有误", "$blank is empty"))
      } else {
        inputData = input
        listener.onLoginSuccess()
      }
    }
  }

  fun startWbFaceVerifySdk(context: Context, listener: WbCloudFaceVerifyResultListener) {
    checkNotNull(inputData) { "initSdk has not succeeded" }
    resultListener = listener
    context.startActivity(Intent(context, FaceVerifyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  /** The verification screen closed: finished through, or backed out of. */
  internal fun finish(completed: Boolean) {
    val input = inputData ?: return
    val listener = resultListener ?: return
    inputData = null
    resultListener = null
    listener.onFinish(
      if (completed) {
        val sign = MessageDigest.getInstance("SHA-1").digest((input.agreementNo + input.openApiNonce).toByteArray())
          .joinToString("") { "%02X".format(it) }
        WbFaceVerifyResult(true, input.agreementNo, sign, "99", "95", null)
      } else {
        WbFaceVerifyResult(false, input.agreementNo, null, null, null,
          WbFaceError(WbFaceError.WBFaceErrorDomainNativeProcess, WbFaceError.WBFaceErrorCodeUserCancle, "用户取消", "左上角返回键：用户授权中取消"))
      },
    )
  }

  companion object {
    private val instance = WbCloudFaceVerifySdk()

    fun getInstance(): WbCloudFaceVerifySdk = instance
  }
}
