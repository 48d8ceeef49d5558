/*
 * Runs one face verification at a time through Tencent's face SDK for React Native.
 * startMainlandFaceVerify rejects a busy call, reads a ticket from the JavaScript map and needs a
 * current activity. It then stores the promise in pendingPromise, initialises the SDK and, after
 * login succeeds, starts verification. Every later outcome, whether an SDK callback or a thrown
 * exception, ends in settle or reject, which clear pendingPromise so the next call is accepted.
 */
package com.prilalin.wanhelp.rn_packages.face

import android.os.Bundle
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceContant
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult

private const val TENCENT_FACE_LOG_TAG = "TencentFaceModule"

private const val MAINLAND_FACE_USER_CANCEL_CODE = "MAINLAND_FACE_USER_CANCEL"
private const val MAINLAND_FACE_INVALID_TICKET_CODE = "MAINLAND_FACE_INVALID_TICKET"
private const val MAINLAND_FACE_ACTIVITY_MISSING_CODE = "MAINLAND_FACE_ACTIVITY_MISSING"
private const val MAINLAND_FACE_INIT_FAILED_CODE = "MAINLAND_FACE_INIT_FAILED"
private const val MAINLAND_FACE_LOGIN_FAILED_CODE = "MAINLAND_FACE_LOGIN_FAILED"
private const val MAINLAND_FACE_START_FAILED_CODE = "MAINLAND_FACE_START_FAILED"
private const val MAINLAND_FACE_BUSY_CODE = "MAINLAND_FACE_BUSY"
private const val MAINLAND_FACE_RESULT_INVALID_CODE = "MAINLAND_FACE_RESULT_INVALID"

/**
 * A 20-character value with the defaults becomes its first 8 characters, "...", then its last 8.
 * Values of 16 characters or fewer are returned whole, and blank input gives "<blank>".
 */
private fun maskForLog(value: String, prefixLength: Int = 8, suffixLength: Int = 8): String {
  if (value.isBlank()) {
    return "<blank>"
  }
  if (value.length <= prefixLength + suffixLength) {
    return value
  }
  return buildString {
    append(value.take(prefixLength))
    append("...")
    append(value.takeLast(suffixLength))
  }
}

/**
 * Masks faceId, nonce, sign and licence, using 12 and 12 for the licence plus its full length.
 * orderNo, appId, version and userId are written as given.
 */
private fun buildTicketLog(ticket: TencentFaceTicket): String {
  return buildString {
    append("faceId=")
    append(maskForLog(ticket.faceId))
    append(", orderNo=")
    append(ticket.orderNo)
    append(", appId=")
    append(ticket.appId)
    append(", version=")
    append(ticket.version)
    append(", nonce=")
    append(maskForLog(ticket.nonce))
    append(", userId=")
    append(ticket.userId)
    append(", sign=")
    append(maskForLog(ticket.sign))
    append(", verifyMode=GRADE")
    append(", licenceLength=")
    append(ticket.licence.length)
    append(", licencePreview=")
    append(maskForLog(ticket.licence, prefixLength = 12, suffixLength = 12))
  }
}

private fun logFaceError(stage: String, error: WbFaceError?) {
  Log.e(
    TENCENT_FACE_LOG_TAG,
    "$stage code=${error?.code.orEmpty()} reason=${error?.reason.orEmpty()} desc=${error?.desc.orEmpty()} domain=${error?.domain.orEmpty()}"
  )
}

/**
 * Returns null when the key is absent, holds null, or is blank after trimming, so "  " counts as
 * missing.
 */
internal fun ReadableMap.readRequiredString(key: String): String? {
  return if (hasKey(key) && !isNull(key)) {
    getString(key)?.trim()?.takeIf { it.isNotBlank() }
  } else {
    null
  }
}

private fun resolveConfiguredString(value: String?): String? = value?.trim()?.takeIf { it.isNotBlank() }

/**
 * Only an exact "prod" after trimming gives "prod"; missing, blank or other values such as "Prod"
 * give "test".
 */
internal fun ReadableMap.readAppEnv(): String {
  return when (readRequiredString("appEnv")) {
    "prod" -> "prod"
    else -> "test"
  }
}

/**
 * Prefers desc, then reason, skipping blank ones, and falls back to a fixed message when both are
 * blank or error is null.
 */
private fun resolveErrorMessage(error: WbFaceError?): String {
  return error?.desc?.takeIf { it.isNotBlank() }
    ?: error?.reason?.takeIf { it.isNotBlank() }
    ?: "人脸认证暂不可用，请稍后再试"
}

// Code 41000 or cancel/quit/close wording in the error text counts as a user cancellation.
private fun isCancelError(error: WbFaceError?): Boolean {
  if (error?.code == "41000") {
    return true
  }
  // Lowercasing lets the English words match in any case, so a reason of "User Cancelled" matches
  // "cancel".
  val text = buildString {
    append(error?.code.orEmpty())
    append(' ')
    append(error?.reason.orEmpty())
    append(' ')
    append(error?.desc.orEmpty())
  }.lowercase()
  return listOf("cancel", "quit", "close", "取消", "关闭", "退出").any { text.contains(it) }
}

/**
 * Mainland face verification on Tencent's face SDK, one verification at a time. The ticket comes
 * from the JavaScript side; each failure rejects with one of the MAINLAND_FACE_* codes.
 */
class TencentFaceModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Non-null while a verification runs, which is what makes later calls fail with
   * MAINLAND_FACE_BUSY.
   */
  private var pendingPromise: Promise? = null

  override fun getName(): String = TENCENT_FACE_LOG_TAG

  @ReactMethod
  fun startMainlandFaceVerify(params: ReadableMap, promise: Promise) {
    // These early rejects settle the caller's promise directly and leave pendingPromise untouched.
    if (pendingPromise != null) {
      promise.reject(MAINLAND_FACE_BUSY_CODE, "人脸认证正在进行中，请稍后再试")
      return
    }
    val ticket = readTicket(params)
    if (ticket == null) {
      promise.reject(MAINLAND_FACE_INVALID_TICKET_CODE, "人脸认证参数缺失，请稍后再试")
      return
    }
    val activity = currentActivity
    if (activity == null) {
      promise.reject(MAINLAND_FACE_ACTIVITY_MISSING_CODE, "当前页面未准备完成，请稍后再试")
      return
    }

    // Stored before initSdk so the listener, settle and reject can find it.
    pendingPromise = promise
    Log.i(TENCENT_FACE_LOG_TAG, "start face verify ${buildTicketLog(ticket)}")
    val data = Bundle().apply {
      putSerializable(
        WbCloudFaceContant.INPUT_DATA,
        WbCloudFaceVerifySdk.InputData(
          ticket.faceId, ticket.orderNo, ticket.appId, ticket.version, ticket.nonce,
          ticket.userId, ticket.sign, "GRADE", ticket.licence
        )
      )
      // Only the test environment turns on the SDK's own log.
      putBoolean(WbCloudFaceContant.IS_ENABLE_LOG, params.readAppEnv() == "test")
    }
    val sdk = WbCloudFaceVerifySdk.getInstance()
    try {
      sdk.initSdk(activity, data, object : WbCloudFaceVerifyLoginListener {
        override fun onLoginSuccess() {
          try {
            sdk.startWbFaceVerifySdk(activity) { result -> settle(result) }
          } catch (error: Throwable) {
            Log.e(TENCENT_FACE_LOG_TAG, "start face verify failed", error)
            // A Throwable with no message falls back to the generic text from
            // resolveErrorMessage(null).
            reject(MAINLAND_FACE_START_FAILED_CODE, error.message ?: resolveErrorMessage(null))
          }
        }

        override fun onLoginFailed(error: WbFaceError?) {
          logFaceError("login failed", error)
          reject(MAINLAND_FACE_LOGIN_FAILED_CODE, resolveErrorMessage(error))
        }
      })
    } catch (error: Throwable) {
      // reject does nothing if a callback has already settled the promise.
      Log.e(TENCENT_FACE_LOG_TAG, "init face sdk failed", error)
      reject(MAINLAND_FACE_INIT_FAILED_CODE, error.message ?: resolveErrorMessage(null))
    }
  }

  private fun settle(result: WbFaceVerifyResult?) {
    // A null result falls through with a null error. isCancelError then returns false and the
    // message is the generic text, so it rejects with MAINLAND_FACE_RESULT_INVALID.
    if (result != null && result.isSuccess) {
      // A repeated result cannot settle the promise twice.
      val promise = pendingPromise ?: return
      pendingPromise = null
      promise.resolve(Arguments.createMap().apply {
        putBoolean("success", true)
        putString("orderNo", result.orderNo)
        putString("sign", result.sign)
        putString("liveRate", result.liveRate)
        putString("similarity", result.similarity)
      })
      return
    }
    val error = result?.error
    logFaceError("verify failed", error)
    reject(if (isCancelError(error)) MAINLAND_FACE_USER_CANCEL_CODE else MAINLAND_FACE_RESULT_INVALID_CODE, resolveErrorMessage(error))
  }

  private fun reject(code: String, message: String) {
    // Clearing pendingPromise before rejecting means only the first of several failures reaches
    // JavaScript.
    val promise = pendingPromise ?: return
    pendingPromise = null
    promise.reject(code, message)
  }

  private fun readTicket(params: ReadableMap): TencentFaceTicket? {
    // If any of the eight keys is missing, null or blank, its early return makes the whole ticket
    // null.
    return TencentFaceTicket(
      faceId = params.readRequiredString("faceId") ?: return null,
      orderNo = params.readRequiredString("orderNo") ?: return null,
      appId = params.readRequiredString("appId") ?: return null,
      version = params.readRequiredString("version") ?: return null,
      nonce = params.readRequiredString("nonce") ?: return null,
      userId = params.readRequiredString("userId") ?: return null,
      sign = params.readRequiredString("sign") ?: return null,
      licence = params.readRequiredString("licence") ?: return null
    )
  }
}
