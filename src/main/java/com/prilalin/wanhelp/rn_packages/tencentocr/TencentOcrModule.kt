/*
 * Runs one ID-card scan per JavaScript call. startMainlandIdCardOcr checks that no scan is
 * pending, reads the ticket and needs a current activity. It then stores the promise, inits the
 * SDK and starts the scan once login succeeds. Every failure path and the scan's result go through
 * settle or reject. Both clear pendingPromise before settling, so each promise settles at most
 * once and a new scan can start afterwards.
 */
package com.prilalin.wanhelp.rn_packages.tencentocr

import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.prilalin.wanhelp.rn_packages.face.readAppEnv
import com.prilalin.wanhelp.rn_packages.face.readRequiredString
import com.tencent.cloud.huiyansdkocr.WbCloudOcrSDK

private const val TENCENT_OCR_LOG_TAG = "TencentOcrModule"

private const val MAINLAND_OCR_USER_CANCEL_CODE = "MAINLAND_OCR_USER_CANCEL"
private const val MAINLAND_OCR_INVALID_TICKET_CODE = "MAINLAND_OCR_INVALID_TICKET"
private const val MAINLAND_OCR_ACTIVITY_MISSING_CODE = "MAINLAND_OCR_ACTIVITY_MISSING"
private const val MAINLAND_OCR_INIT_FAILED_CODE = "MAINLAND_OCR_INIT_FAILED"
private const val MAINLAND_OCR_LOGIN_FAILED_CODE = "MAINLAND_OCR_LOGIN_FAILED"
private const val MAINLAND_OCR_START_FAILED_CODE = "MAINLAND_OCR_START_FAILED"
private const val MAINLAND_OCR_BUSY_CODE = "MAINLAND_OCR_BUSY"
private const val MAINLAND_OCR_RESULT_INVALID_CODE = "MAINLAND_OCR_RESULT_INVALID"
private const val MAINLAND_OCR_FALLBACK_MESSAGE = "身份证识别暂不可用，请稍后再试"

/**
 * Code 41000 or cancel/quit/close wording in the result counts as a user cancellation.
 */
private fun isOcrCancel(code: String, message: String): Boolean {
  // Code 41000 alone counts as a cancellation. Otherwise the code and message are joined and
  // lowercased: code "-1" with "User Cancel" gives "-1 user cancel", which matches "cancel".
  if (code == "41000") {
    return true
  }
  val text = "$code $message".lowercase()
  return listOf("cancel", "quit", "close", "取消", "关闭", "退出").any { text.contains(it) }
}

/**
 * Mainland ID-card OCR on Tencent's OCR SDK, one scan at a time, in the face module's shape.
 */
class TencentOcrModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * A non-null value both marks a scan as running and holds the promise to settle when it ends.
   */
  private var pendingPromise: Promise? = null

  override fun getName(): String = TENCENT_OCR_LOG_TAG

  @ReactMethod
  fun startMainlandIdCardOcr(params: ReadableMap, promise: Promise) {
    // A second call during a scan is rejected with BUSY, and the first scan's promise stays
    // pending.
    if (pendingPromise != null) {
      promise.reject(MAINLAND_OCR_BUSY_CODE, "身份证识别正在进行中，请稍后再试")
      return
    }
    val ticket = readTicket(params)
    if (ticket == null) {
      promise.reject(MAINLAND_OCR_INVALID_TICKET_CODE, "身份证识别参数缺失，请稍后再试")
      return
    }
    val activity = currentActivity
    if (activity == null) {
      promise.reject(MAINLAND_OCR_ACTIVITY_MISSING_CODE, "当前页面未准备完成，请稍后再试")
      return
    }

    // Stored before init so that callbacks, and reject in the catch below, can find it.
    pendingPromise = promise
    Log.i(TENCENT_OCR_LOG_TAG, "start ocr orderNo=${ticket.orderNo} appId=${ticket.openApiAppId} env=${params.readAppEnv()}")
    val data = Bundle().apply {
      putSerializable(
        WbCloudOcrSDK.INPUT_DATA,
        WbCloudOcrSDK.InputData(
          ticket.orderNo, ticket.openApiAppId, ticket.openApiAppVersion, ticket.openApiNonce,
          ticket.openApiUserId, ticket.openApiSign, ticket.keyLicence
        )
      )
    }
    val sdk = WbCloudOcrSDK.getInstance()
    // If init throws, the error is mapped to INIT_FAILED and the pending promise is cleared, so
    // the next call isn't told BUSY.
    try {
      sdk.init(activity, data, object : WbCloudOcrSDK.OcrLoginListener {
        override fun onLoginSuccess() {
          // This try sits inside the listener because the listener may run after init has
          // returned, outside the outer catch.
          try {
            sdk.startActivityForOcr(activity, { code, message -> settle(sdk, code, message) }, WbCloudOcrSDK.WBOCRTYPEMODE.WBOCRSDKTypeNormal)
          } catch (error: Throwable) {
            Log.e(TENCENT_OCR_LOG_TAG, "start ocr failed", error)
            reject(MAINLAND_OCR_START_FAILED_CODE, error.message ?: MAINLAND_OCR_FALLBACK_MESSAGE)
          }
        }

        override fun onLoginFailed(errorCode: String, errorMsg: String) {
          Log.e(TENCENT_OCR_LOG_TAG, "login failed code=$errorCode message=$errorMsg")
          // A blank SDK message is replaced by the fallback text.
          reject(MAINLAND_OCR_LOGIN_FAILED_CODE, errorMsg.ifBlank { MAINLAND_OCR_FALLBACK_MESSAGE })
        }
      })
    } catch (error: Throwable) {
      Log.e(TENCENT_OCR_LOG_TAG, "init ocr sdk failed", error)
      reject(MAINLAND_OCR_INIT_FAILED_CODE, error.message ?: MAINLAND_OCR_FALLBACK_MESSAGE)
    }
  }

  private fun settle(sdk: WbCloudOcrSDK, code: String, message: String) {
    val result = sdk.getResultReturn()
    // Success needs code "0" and a result. Code "0" with a null result ends in RESULT_INVALID
    // unless the message has cancel wording.
    if (code == "0" && result != null) {
      // If the promise was already settled, a late success is ignored.
      val promise = pendingPromise ?: return
      pendingPromise = null
      promise.resolve(Arguments.createMap().apply {
        putBoolean("success", true)
        putString("orderNo", result.orderNo)
        putString("ocrId", result.ocrId)
      })
      return
    }
    Log.e(TENCENT_OCR_LOG_TAG, "ocr failed code=$code message=$message")
    // Cancellations get USER_CANCEL and other failures get RESULT_INVALID; either way the SDK's
    // message is passed on, or the fallback if it is blank.
    reject(
      if (isOcrCancel(code, message)) MAINLAND_OCR_USER_CANCEL_CODE else MAINLAND_OCR_RESULT_INVALID_CODE,
      message.ifBlank { MAINLAND_OCR_FALLBACK_MESSAGE }
    )
  }

  /**
   * Does nothing when no scan is pending, so repeated or late callbacks cannot settle twice.
   */
  private fun reject(code: String, message: String) {
    val promise = pendingPromise ?: return
    pendingPromise = null
    promise.reject(code, message)
  }

  /**
   * keyLicence is optional; every other field is required.
   */
  private fun readTicket(params: ReadableMap): TencentOcrTicket? {
    // Each "?: return null" leaves readTicket with null at the first required field that
    // readRequiredString gives as null, and the caller then rejects with INVALID_TICKET.
    return TencentOcrTicket(
      orderNo = params.readRequiredString("orderNo") ?: return null,
      openApiAppId = params.readRequiredString("appId") ?: return null,
      openApiAppVersion = params.readRequiredString("version") ?: return null,
      openApiNonce = params.readRequiredString("nonce") ?: return null,
      openApiUserId = params.readRequiredString("userId") ?: return null,
      openApiSign = params.readRequiredString("sign") ?: return null,
      keyLicence = params.readRequiredString("keyLicence")
    )
  }
}
