/*
 * Bridges a one-key phone-number login SDK to React Native. Each promise-returning method first
 * claims the single shared pending promise. It then initializes the SDK once, sharing that work
 * across concurrent callers, and turns raw SDK callbacks into MainlandAuthSnapshot maps. The login
 * flow hides the SDK's own number, button and privacy widgets and draws a custom overlay instead.
 * The overlay's checkbox, buttons and consent dialog drive the hidden SDK controls through
 * setCheckBoxValue and performLoginClick. All state lives in the companion object, so every module
 * instance shares it. Callbacks end the flow through one of two paths: resolve after
 * clearPendingPromise, or rejectPending.
 */
package com.prilalin.wanhelp.rn_packages.mainlandauth

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.shlogin.sdk.OneKeyLoginManager
import com.shlogin.sdk.listener.LoginActivityStatusListener
import com.shlogin.sdk.tool.LoginUIConfig
import com.prilalin.wanhelp.R
import com.prilalin.wanhelp.rn_packages.agreementwebview.AgreementWebViewActivity

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * String codes are passed as the promise rejection code to JavaScript. The numeric values are
 * sizes in dp, converted through dp().
 */
private const val TENCENT_MAINLAND_AUTH_ACTIVITY_MISSING_CODE = "MAINLAND_ONE_KEY_ACTIVITY_MISSING"
private const val TENCENT_MAINLAND_AUTH_AGREEMENT_BOTTOM_MARGIN_DP = 60
private const val TENCENT_MAINLAND_AUTH_BUSY_CODE = "MAINLAND_ONE_KEY_BUSY"
private const val TENCENT_MAINLAND_AUTH_CANCELLED_CODE = "MAINLAND_ONE_KEY_CANCELLED"
private const val TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE = "MAINLAND_ONE_KEY_CONFIG_INVALID"
private const val TENCENT_MAINLAND_AUTH_DIALOG_MAX_WIDTH_DP = 327
private const val TENCENT_MAINLAND_AUTH_DIALOG_MIN_WIDTH_DP = 280
private const val TENCENT_MAINLAND_AUTH_DIALOG_SIDE_MARGIN_DP = 24
private const val TENCENT_MAINLAND_AUTH_INIT_FAILED_CODE = "MAINLAND_ONE_KEY_INIT_FAILED"
private const val TENCENT_MAINLAND_AUTH_LOGIN_ACTIVITY_CLASS = "com.shlogin.sdk.view.OneKeyLoginActivity"
private const val TENCENT_MAINLAND_AUTH_LOG_TAG = "TencentMainlandAuth"
private const val TENCENT_MAINLAND_AUTH_OPEN_FAILED_CODE = "MAINLAND_ONE_KEY_OPEN_FAILED"
private const val TENCENT_MAINLAND_AUTH_RESULT_INVALID_CODE = "MAINLAND_ONE_KEY_RESULT_INVALID"
private const val TENCENT_MAINLAND_AUTH_UNAVAILABLE_CODE = "MAINLAND_ONE_KEY_UNAVAILABLE"

/**
 * Converts a JSON object recursively into a React Native map, one key at a time, using
 * putWritableValue for each value.
 */
internal fun jsonObjectToWritableMap(jsonObject: JSONObject): WritableMap {
  val map = Arguments.createMap()
  jsonObject.keys().forEach { key ->
    map.putWritableValue(key, jsonObject.opt(key))
  }
  return map
}

private fun jsonArrayToWritableArray(jsonArray: JSONArray): WritableArray {
  val array = Arguments.createArray()
  for (index in 0 until jsonArray.length()) {
    array.pushWritableValue(jsonArray.opt(index))
  }
  return array
}

private fun WritableMap.putWritableValue(key: String, value: Any?) {
  when (value) {
    null, JSONObject.NULL -> putNull(key)
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Number -> putDouble(key, value.toDouble())
    is String -> putString(key, value)
    is JSONObject -> putMap(key, jsonObjectToWritableMap(value))
    is JSONArray -> putArray(key, jsonArrayToWritableArray(value))
    else -> putString(key, value.toString())
  }
}

/**
 * This is the array counterpart of putWritableValue, with the same type order and the same
 * fallbacks.
 */
private fun WritableArray.pushWritableValue(value: Any?) {
  when (value) {
    null, JSONObject.NULL -> pushNull()
    is Boolean -> pushBoolean(value)
    is Int -> pushInt(value)
    is Number -> pushDouble(value.toDouble())
    is String -> pushString(value)
    is JSONObject -> pushMap(jsonObjectToWritableMap(value))
    is JSONArray -> pushArray(jsonArrayToWritableArray(value))
    else -> pushString(value.toString())
  }
}

/**
 * A React Native module exposing agreement opening, login preparation and login start. Its
 * instance holds no state; everything shared sits in the companion object.
 */
class TencentMainlandAuthModule(
  reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = NAME

  /**
   * Opens an https agreement page and does not touch the pending login promise, so it works even
   * while a login is in progress. It resolves with status "opened" as soon as openPrivacyProtocol
   * returns. A failure to start the page is reported inside that call as a toast, not as a
   * rejection.
   */
  @ReactMethod
  fun openMainlandAgreement(params: ReadableMap?, promise: Promise) {
    val title = params?.getString("title")?.trim().orEmpty()
    val url = resolveApplicationAgreementUrl(params, "url")
    // Both a non-blank trimmed title and a URL accepted by resolveApplicationAgreementUrl are
    // required. For example, an http link or a blank title rejects with the config-invalid code.
    if (title.isBlank() || url == null) {
      promise.reject(
        TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE,
        "协议页面地址配置无效，请稍后再试"
      )
      return
    }

    openPrivacyProtocol(reactApplicationContext, title, url)
    promise.resolve(
      Arguments.createMap().apply {
        putString("status", "opened")
      }
    )
  }

  /**
   * Initializes the SDK and asks it for phone info, such as the masked number. The result resolves
   * with availability and the init code and message.
   */
  @ReactMethod
  fun prepareMainlandOneKeyLogin(promise: Promise) {
    // If another call already holds the pending promise, this promise is rejected with the busy
    // code. Otherwise this promise becomes the pending one, and every later exit must clear it
    // through clearPendingPromise or rejectPending.
    if (resolveBusyPromise(promise)) {
      return
    }
    // A blank configured app id rejects at once, before the SDK is touched.
    resolveConfiguredValue(TENCENT_APP_ID) ?: run {
      rejectPending(TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE, "国内一键登录配置缺失，请稍后再试")
      return
    }

    // The callback may run at once if init already succeeded, or later when the SDK's init
    // callback fires.
    ensureInitialized(reactApplicationContext) { ok, initCode, message ->
      if (!ok) {
        rejectPending(TENCENT_MAINLAND_AUTH_INIT_FAILED_CODE, message.ifBlank { "一键登录初始化失败，请稍后再试" })
        return@ensureInitialized
      }

      try {
        // The snapshot is stored so that the login overlay can later show its operator label and
        // masked number.
        manager.getPhoneInfo { code, rawMessage ->
          val snapshot = normalizeSnapshot(code, rawMessage, reactApplicationContext)
          rememberPrepareSnapshot(snapshot)
          // Availability is true if a masked phone was extracted or the SDK reports a positive
          // pre-fetch status.
          val available = snapshot.maskedPhone.isNotBlank() || manager.getPreIntStatus()
          // clearPendingPromise() hands over the promise and empties the slot in one step. If the
          // slot was already cleared, no resolve happens.
          clearPendingPromise()?.resolve(
            snapshot.toPrepareMap(initialized = true, available = available).apply {
              if (initCode == null) {
                putNull("initCode")
              } else {
                putInt("initCode", initCode)
              }
              putString("initMessage", message)
            }
          )
        }
      } catch (error: Throwable) {
        Log.e(TAG, "prepare failed", error)
        rejectPending(
          TENCENT_MAINLAND_AUTH_UNAVAILABLE_CODE,
          error.message ?: "一键登录暂不可用，请稍后再试"
        )
      }
    }
  }

  /**
   * Validates the agreement URLs, initializes the SDK, builds the custom auth page and opens it.
   * The promise settles through the open-listener or login-listener branches below, through the
   * overlay's close and switch buttons, or when the SDK's auth activity is destroyed.
   */
  @ReactMethod
  fun startMainlandOneKeyLogin(params: ReadableMap?, promise: Promise) {
    if (resolveBusyPromise(promise)) {
      return
    }

    // URLs are checked in a fixed order, user service agreement first. Each failure rejects the
    // already-claimed pending promise with the config-invalid code.
    val userServiceAgreementUrl = resolveApplicationAgreementUrl(params, "userServiceAgreementUrl")
    if (userServiceAgreementUrl == null) {
      rejectPending(TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE, "用户服务协议地址配置无效，请稍后再试")
      return
    }

    val privacyPolicyUrl = resolveApplicationAgreementUrl(params, "privacyPolicyUrl")
    if (privacyPolicyUrl == null) {
      rejectPending(TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE, "隐私政策地址配置无效，请稍后再试")
      return
    }

    // These are stored before buildLoginUiConfig runs, because the link spans capture the URL
    // strings when the overlay is built.
    applicationUserServiceAgreementUrl = userServiceAgreementUrl
    applicationPrivacyPolicyUrl = privacyPolicyUrl

    // currentActivity can be null while the React host is between screens. In that case the call
    // rejects rather than opening an auth page without an activity.
    val activity = currentActivity
    if (activity == null) {
      rejectPending(TENCENT_MAINLAND_AUTH_ACTIVITY_MISSING_CODE, "当前页面未准备完成，请稍后再试")
      return
    }

    ensureInitialized(activity.applicationContext) { ok, _, message ->
      if (!ok) {
        rejectPending(TENCENT_MAINLAND_AUTH_INIT_FAILED_CODE, message.ifBlank { "一键登录初始化失败，请稍后再试" })
        return@ensureInitialized
      }

      try {
        // Each login starts unchecked, and the overlay's checkbox reads this flag when it is
        // built.
        lastPrivacyChecked = false
        // The overlay is built fresh on each call, so its operator text and masked number reflect
        // whatever lastPrepareSnapshot holds at this moment. Without an earlier prepare call, they
        // show fallback text.
        manager.setAuthThemeConfig(buildLoginUiConfig(activity))
        Log.i(TAG, "openLoginAuth start activity=${activity.localClassName} preIntStatus=${manager.getPreIntStatus()}")
        // The first lambda reports the outcome of opening the page. The second reports the final
        // login result. Either one can settle the pending promise.
        manager.openLoginAuth(
          true,
          { openCode: Int, openMessage: String? ->
            val snapshot = normalizeSnapshot(openCode, openMessage, activity.applicationContext)
            Log.i(TAG, "OpenLoginAuthListener code=$openCode message=${snapshot.message}")
            // A credential in the open callback already counts as success. The promise is cleared
            // before the activity is finished, so the activity-destroyed listener finds nothing
            // pending and does not reject it as cancelled.
            if (snapshot.credential.isNotBlank()) {
              clearPendingPromise()?.run {
                finishAuthActivityIfNeeded("openLoginAuth_success")
                resolve(snapshot.toLoginMap(initialized = true))
              }
              return@openLoginAuth
            }
            // Cancellation is tested before the page-opened check, so text matching both is
            // treated as a cancel.
            if (isCancelled(snapshot)) {
              rejectPending(
                TENCENT_MAINLAND_AUTH_CANCELLED_CODE,
                snapshot.message.ifBlank { "用户取消一键登录" }
              )
              return@openLoginAuth
            }
            // A page-opened notice leaves the promise pending, waiting for the login listener or a
            // user action.
            if (isAuthPageOpened(snapshot)) {
              Log.i(TAG, "OpenLoginAuthListener treated as intermediate opened state code=$openCode message=${snapshot.message}")
              return@openLoginAuth
            }
            // Only a non-blank message with a non-zero code rejects. For example, code 0 with any
            // message, or a non-zero code with a blank message, leaves the promise pending.
            if (snapshot.message.isNotBlank() && snapshot.code != null && snapshot.code != 0) {
              rejectPending(TENCENT_MAINLAND_AUTH_OPEN_FAILED_CODE, snapshot.message)
            }
          },
          { loginCode: Int, loginMessage: String? ->
            val snapshot = normalizeSnapshot(loginCode, loginMessage, activity.applicationContext)
            Log.i(TAG, "OneKeyLoginListener code=$loginCode message=${snapshot.message} credentialEmpty=${snapshot.credential.isBlank()}")
            // Unlike the open listener, every login-listener outcome settles the promise:
            // credential means resolve, cancel text means a cancelled rejection, and anything else
            // means a result-invalid rejection.
            when {
              snapshot.credential.isNotBlank() -> {
                clearPendingPromise()?.run {
                  finishAuthActivityIfNeeded("oneKeyLogin_success")
                  resolve(snapshot.toLoginMap(initialized = true))
                }
              }
              isCancelled(snapshot) -> {
                rejectPending(
                  TENCENT_MAINLAND_AUTH_CANCELLED_CODE,
                  snapshot.message.ifBlank { "用户取消一键登录" }
                )
              }
              else -> {
                rejectPending(
                  TENCENT_MAINLAND_AUTH_RESULT_INVALID_CODE,
                  snapshot.message.ifBlank { "一键登录暂不可用，请稍后再试" }
                )
              }
            }
          }
        )
      } catch (error: Throwable) {
        Log.e(TAG, "open auth failed", error)
        rejectPending(TENCENT_MAINLAND_AUTH_OPEN_FAILED_CODE, error.message ?: "一键登录暂不可用，请稍后再试")
      }
    }
  }

  companion object {
    private const val NAME = "TencentMainlandAuthModule"
    private const val TAG = TENCENT_MAINLAND_AUTH_LOG_TAG
    private const val TENCENT_APP_ID = "YOUR_TENCENT_APP_ID"

    /**
     * This is the single in-flight promise shared by prepare and start. Null means idle.
     */
    @Volatile
    private var pendingPromise: Promise? = null

    /**
     * initLock guards initCallbacks, the initializing flag and the one-time listener registration.
     * initCallbacks queues callers that arrive while an init is already running.
     */
    private val manager = OneKeyLoginManager.getInstance()
    private val initLock = Any()
    private val initCallbacks = mutableListOf<(Boolean, Int?, String) -> Unit>()

    @Volatile
    private var initializing = false

    /**
     * This becomes true only when the SDK init callback reports a code of 0 or more. After a
     * failure it stays false, so the next ensureInitialized call runs init again.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var lastInitCode: Int? = null

    @Volatile
    private var lastInitMessage: String = ""

    @Volatile
    private var loginActivityStatusListenerRegistered = false

    /**
     * This is the latest prepare result, read only when the overlay text is built.
     */
    @Volatile
    private var lastPrepareSnapshot: MainlandAuthSnapshot? = null

    /**
     * This mirrors the custom checkbox. It is reset at each login start and set by the checkbox
     * toggle or by the consent dialog's agree button.
     */
    @Volatile
    private var lastPrivacyChecked = false

    /**
     * The reference is weak, so the overlay from a finished auth activity is not held in memory.
     * The checkbox can be reached only while that view is alive.
     */
    @Volatile
    private var agreementCheckboxViewRef: WeakReference<ImageView>? = null

    /**
     * This is the consent dialog now showing, if any. It is cleared on dismiss, on checkbox
     * toggle, on activity destroy and on success.
     */
    @Volatile
    private var agreementRequiredDialog: Dialog? = null

    /**
     * These are set by startMainlandOneKeyLogin and read when the agreement links are built. Both
     * stay empty until the first valid start call.
     */
    @Volatile
    private var applicationUserServiceAgreementUrl: String = ""

    @Volatile
    private var applicationPrivacyPolicyUrl: String = ""

    /**
     * Starts SDK init early with a no-op callback, so a later prepare or start can find it already
     * initialized.
     */
    fun warmUp(context: Context) {
      ensureInitialized(context.applicationContext) { _, _, _ -> }
    }

    /**
     * Double-checked registration: the unlocked read skips the lock once registered, and the
     * locked read stops two threads from both registering.
     */
    private fun ensureLoginActivityStatusListenerRegistered() {
      if (loginActivityStatusListenerRegistered) return
      synchronized(initLock) {
        if (loginActivityStatusListenerRegistered) return
        manager.setLoginActivityStatusListener(object : LoginActivityStatusListener {
          override fun onActivityCreated(activity: Activity) {
            Log.i(TAG, "LoginActivityStatusListener onActivityCreated activity=${activity.javaClass.name}")
          }

          // Destruction of the SDK's login activity, such as through back, which
          // setBackPressedAvailable(true) allows, rejects any promise still pending as a cancel.
          // Success paths clear the promise first, so they never reach this rejection.
          override fun onActivityDestroyed(activity: Activity) {
            Log.i(
              TAG,
              "LoginActivityStatusListener onActivityDestroyed activity=${activity.javaClass.name} pending=${pendingPromise != null}"
            )
            // Only the SDK login activity class, matched by exact name, triggers cleanup. Other
            // activities are only logged.
            if (activity.javaClass.name != TENCENT_MAINLAND_AUTH_LOGIN_ACTIVITY_CLASS) return
            dismissAgreementRequiredDialog()
            if (pendingPromise == null) return
            rejectPending(TENCENT_MAINLAND_AUTH_CANCELLED_CODE, "用户取消一键登录")
          }
        })
        loginActivityStatusListenerRegistered = true
      }
    }

    /**
     * Runs the callback with (ok, init code, init message). If init has succeeded, it is called at
     * once. Otherwise it is queued, and only the first queued caller starts manager.init. Every
     * queued callback is then called once with the shared outcome.
     */
    private fun ensureInitialized(context: Context, callback: (Boolean, Int?, String) -> Unit) {
      val appId = resolveConfiguredValue(TENCENT_APP_ID)
      if (appId == null) {
        callback(false, null, "一键登录配置缺失")
        return
      }

      // A fast path without the lock. The check is repeated inside the lock because another thread
      // may finish init between the two reads.
      if (initialized) {
        callback(true, lastInitCode, lastInitMessage)
        return
      }

      synchronized(initLock) {
        if (initialized) {
          callback(true, lastInitCode, lastInitMessage)
          return
        }
        // The callback is queued before the initializing check, so a caller arriving mid-init is
        // notified by the running init instead of starting a second one.
        initCallbacks.add(callback)
        if (initializing) {
          return
        }
        initializing = true
      }

      try {
        ensureLoginActivityStatusListenerRegistered()
        // The SDK callback clears initializing and drains the queue under the lock. It runs the
        // callbacks outside the lock, so a callback that calls ensureInitialized again cannot
        // deadlock.
        manager.init(context.applicationContext, appId) { code, rawMessage ->
          val message = rawMessage?.trim().orEmpty()
          // A negative code marks failure. For example, code 0 or 1022 sets initialized to true,
          // and -1 leaves it false.
          initialized = code >= 0
          lastInitCode = code
          lastInitMessage = message
          Log.i(TAG, "init finished code=$code message=$message initialized=$initialized")

          val callbacksSnapshot = synchronized(initLock) {
            initializing = false
            initCallbacks.toList().also { initCallbacks.clear() }
          }
          callbacksSnapshot.forEach { pending ->
            pending(initialized, lastInitCode, lastInitMessage)
          }
        }
      } catch (error: Throwable) {
        // A synchronous throw from init fails every queued caller with the exception message.
        // Clearing initializing lets a later call retry.
        Log.e(TAG, "init failed", error)
        val callbacksSnapshot = synchronized(initLock) {
          initializing = false
          initCallbacks.toList().also { initCallbacks.clear() }
        }
        callbacksSnapshot.forEach { pending ->
          pending(false, null, error.message ?: "一键登录初始化失败")
        }
      }
    }

    /**
     * Trims the value and returns null for an empty result. A null input also gives null.
     */
    private fun resolveConfiguredValue(value: String?): String? {
      return value?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Matches three operator codes, ignoring case, and returns a display label. Any other code,
     * including an empty one, gives an empty label.
     */
    private fun resolveOperatorLabel(operatorType: String): String {
      return when (operatorType.uppercase(Locale.ROOT)) {
        "CMCC" -> "中国移动"
        "CUCC" -> "中国联通"
        "CTCC" -> "中国电信"
        else -> ""
      }
    }

    /**
     * Returns null for any text that is not a JSON object, including plain messages and JSON
     * arrays.
     */
    private fun parseJsonObject(value: String): JSONObject? {
      return try {
        JSONObject(value)
      } catch (_: Throwable) {
        null
      }
    }

    /**
     * A depth-first search that returns the trimmed value of the first listed key holding a
     * non-blank string. It returns an empty string when nothing matches.
     */
    private fun extractFirstString(candidate: Any?, keys: List<String>): String {
      when (candidate) {
        is JSONObject -> {
          // At each level, every listed key is tried in list order before any child is visited.
          // For example, with keys [msg, message], {"message":"b","data":{"msg":"a"}} gives "b".
          keys.forEach { key ->
            if (candidate.has(key) && !candidate.isNull(key)) {
              candidate.opt(key)?.let { value ->
                if (value is String && value.isNotBlank()) {
                  return value.trim()
                }
              }
            }
          }
          // Nested objects and arrays are then searched in iteration order. For example,
          // {"data":{"token":" abc "}} with key token gives "abc". A non-string value under a
          // listed key, such as a number, is skipped.
          val iterator = candidate.keys()
          while (iterator.hasNext()) {
            val value = extractFirstString(candidate.opt(iterator.next()), keys)
            if (value.isNotBlank()) {
              return value
            }
          }
        }
        is JSONArray -> {
          for (index in 0 until candidate.length()) {
            val value = extractFirstString(candidate.opt(index), keys)
            if (value.isNotBlank()) {
              return value
            }
          }
        }
        is String -> {
          // A string is searched only if, after trimming, it starts with { and ends with } and
          // parses as an object. Other plain text gives an empty string.
          val trimmed = candidate.trim()
          if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            parseJsonObject(trimmed)?.let { nested -> return extractFirstString(nested, keys) }
          }
        }
      }
      return ""
    }

    /**
     * Uses the same search order as extractFirstString, but returns the first listed key whose
     * value reads as an int. It returns null when nothing matches.
     */
    private fun extractFirstInt(candidate: Any?, keys: List<String>): Int? {
      when (candidate) {
        is JSONObject -> {
          keys.forEach { key ->
            if (candidate.has(key) && !candidate.isNull(key)) {
              val value = candidate.opt(key)
              // A non-int number is truncated by toInt, so 2.9 gives 2. A string is trimmed and
              // parsed, so " 12 " gives 12. A non-numeric string is skipped.
              when (value) {
                is Int -> return value
                is Number -> return value.toInt()
                is String -> value.trim().toIntOrNull()?.let { return it }
              }
            }
          }
          val iterator = candidate.keys()
          while (iterator.hasNext()) {
            extractFirstInt(candidate.opt(iterator.next()), keys)?.let { return it }
          }
        }
        is JSONArray -> {
          for (index in 0 until candidate.length()) {
            extractFirstInt(candidate.opt(index), keys)?.let { return it }
          }
        }
        is String -> {
          val trimmed = candidate.trim()
          if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
            parseJsonObject(trimmed)?.let { nested -> return extractFirstInt(nested, keys) }
          }
        }
      }
      return null
    }

    /**
     * Builds a snapshot from an SDK callback. If the trimmed message is a JSON object, it is
     * searched for the inner code, message, masked phone and credential. Plain text yields an
     * empty phone and credential, and the text itself becomes the message.
     */
    private fun normalizeSnapshot(rawCode: Int?, rawMessage: String?, context: Context): MainlandAuthSnapshot {
      val message = rawMessage?.trim().orEmpty()
      val root = parseJsonObject(message)
      val operatorType = manager.getOperatorType(context.applicationContext)?.trim().orEmpty()
      // rawCode falls back to the JSON "code" field only when rawCode is null. optInt gives 0 if
      // that field is missing.
      return MainlandAuthSnapshot(
        code = rawCode ?: root?.optInt("code"),
        innerCode = extractFirstInt(root, listOf("innerCode")),
        message = extractFirstString(root, listOf("msg", "message", "result", "desc"))
          .ifBlank {
            // With no message-like key, a found credential gives a success text, and otherwise the
            // raw message is used. For example, {"token":"t"} gives the success text, while a
            // plain "timeout" stays "timeout".
            when {
              extractFirstString(root ?: message, listOf("token", "accessToken", "access_code", "accessCode", "authCode", "credential")).isNotBlank() ->
                "一键登录成功"
              else -> message.ifBlank { "一键登录暂不可用" }
            }
          },
        rawMessage = message,
        operatorType = operatorType,
        operatorLabel = resolveOperatorLabel(operatorType),
        maskedPhone = extractFirstString(root ?: message, listOf("phone", "phoneNumber", "number", "securityphone", "mobile", "maskedPhone")),
        credential = extractFirstString(root ?: message, listOf("token", "accessToken", "access_code", "accessCode", "authCode", "credential")),
        rawData = root
      )
    }

    /**
     * Returns true when the caller must stop because the promise was rejected as busy. Returns
     * false after storing the promise as the pending one.
     */
    private fun resolveBusyPromise(promise: Promise): Boolean {
      return if (pendingPromise != null) {
        promise.reject(TENCENT_MAINLAND_AUTH_BUSY_CODE, "一键登录正在处理中，请稍后再试")
        true
      } else {
        pendingPromise = promise
        false
      }
    }

    /**
     * Reads and empties the slot, so at most one later resolve or reject acts on a given promise.
     */
    private fun clearPendingPromise(): Promise? {
      val promise = pendingPromise
      pendingPromise = null
      return promise
    }

    /**
     * Does nothing when no promise is pending, so repeated failure paths are harmless.
     */
    private fun rejectPending(code: String, message: String) {
      clearPendingPromise()?.reject(code, message)
    }

    /**
     * The field is cleared before dismissing, so the dismiss listener and any re-entrant call see
     * no dialog. A dismiss that throws is only logged.
     */
    private fun dismissAgreementRequiredDialog() {
      val dialog = agreementRequiredDialog ?: return
      agreementRequiredDialog = null
      runCatching {
        if (dialog.isShowing) {
          dialog.dismiss()
        }
      }.onFailure { error ->
        Log.w(TAG, "dismissAgreementRequiredDialog failed", error)
      }
    }

    /**
     * Shows the checked or unchecked image based on lastPrivacyChecked. It does nothing once the
     * overlay's checkbox has been collected.
     */
    private fun updateAgreementCheckboxVisual() {
      agreementCheckboxViewRef?.get()?.setImageResource(
        if (lastPrivacyChecked) R.drawable.ic_mainland_auth_checked else R.drawable.bg_mainland_auth_unchecked
      )
    }

    private fun rememberPrepareSnapshot(snapshot: MainlandAuthSnapshot) {
      lastPrepareSnapshot = snapshot
    }

    /**
     * Dismisses the consent dialog first, then finishes the SDK auth activity if one exists. A
     * null activity or an exception is only logged, so callers continue to resolve or reject
     * either way.
     */
    private fun finishAuthActivityIfNeeded(reason: String) {
      dismissAgreementRequiredDialog()
      runCatching {
        val authActivity = manager.getAuthActivity()
        if (authActivity == null) {
          Log.i(TAG, "finishAuthActivity skipped reason=$reason authActivity=null")
          return@runCatching
        }
        manager.finishAuthActivity()
        Log.i(TAG, "finishAuthActivity success reason=$reason activity=${authActivity.localClassName}")
      }.onFailure { error ->
        Log.w(TAG, "finishAuthActivity failed reason=$reason", error)
      }
    }

    /**
     * Converts dp to pixels and truncates. For example, 24dp at density 2.75 gives 66px.
     */
    private fun dp(context: Context, value: Int): Int {
      return (value * context.resources.displayMetrics.density).toInt()
    }

    /**
     * The width is the design width capped by the screen minus both side margins, but never below
     * the minimum width. At density 3 on a 1080px screen: 981, 1080−144=936, floor 840, giving
     * 936. On a 600px screen at density 2.5, the floor of 700 wins over 480.
     */
    private fun resolveAgreementRequiredDialogWidth(context: Context): Int {
      val screenWidth = context.resources.displayMetrics.widthPixels
      val designWidth = dp(context, TENCENT_MAINLAND_AUTH_DIALOG_MAX_WIDTH_DP)
      val safeMargin = dp(context, TENCENT_MAINLAND_AUTH_DIALOG_SIDE_MARGIN_DP * 2)
      return minOf(designWidth, (screenWidth - safeMargin).coerceAtLeast(dp(context, TENCENT_MAINLAND_AUTH_DIALOG_MIN_WIDTH_DP)))
    }

    /**
     * Reads the system status bar height by resource name, or 0 if the resource is missing. The
     * overlay uses it to push the logo and close button below the transparent status bar.
     */
    private fun resolveStatusBarHeight(context: Context): Int {
      val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
      return if (resourceId > 0) {
        context.resources.getDimensionPixelSize(resourceId)
      } else {
        0
      }
    }

    private fun resolveApplicationAgreementUrl(params: ReadableMap?, key: String): String? {
      if (params == null || !params.hasKey(key) || params.isNull(key)) {
        return null
      }

      if (params.getType(key) != ReadableType.String) {
        return null
      }

      val value = params.getString(key)?.trim().orEmpty()
      val uri = Uri.parse(value)
      return if (uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
        value
      } else {
        null
      }
    }

    /**
     * Uses the operator label from the last prepare result, or a generic operator text when none
     * is known.
     */
    private fun buildOperatorServiceText(): String {
      val label = lastPrepareSnapshot?.operatorLabel?.trim().orEmpty()
      return if (label.isNotEmpty()) {
        "${label}提供认证服务"
      } else {
        "运营商提供认证服务"
      }
    }

    /**
     * Falls back to a generic "this device's number" text when no masked phone was captured.
     */
    private fun buildMaskedPhoneText(): String {
      return lastPrepareSnapshot?.maskedPhone?.trim().orEmpty().ifBlank { "本机号码" }
    }

    /**
     * Opens the in-app agreement page. A blank URL is only logged, which happens when a link is
     * tapped before the URLs are set.
     */
    private fun openPrivacyProtocol(context: Context, title: String, url: String) {
      if (url.isBlank()) {
        Log.w(TAG, "openPrivacyProtocol skipped title=$title because url is blank")
        return
      }

      val authActivity = manager.getAuthActivity()
      // The SDK auth activity is preferred as the starting context, so the agreement page opens
      // above the login page. Otherwise the given context is used.
      val protocolContext: Context = authActivity ?: context
      Log.i(
        TAG,
        "openPrivacyProtocol title=$title url=$url context=${protocolContext.javaClass.name} authActivity=${authActivity?.javaClass?.name}"
      )

      try {
        val intent = AgreementWebViewActivity.createIntent(
          context = protocolContext,
          title = title,
          url = url
        )
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        if (protocolContext !is Activity) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        protocolContext.startActivity(intent)
      } catch (error: Throwable) {
        Log.e(TAG, "openPrivacyProtocol failed title=$title url=$url", error)
        Toast.makeText(context.applicationContext, "协议页打开失败，请稍后再试", Toast.LENGTH_SHORT).show()
      }
    }

    /**
     * Builds the overlay's consent line: a lead-in text followed by two clickable agreement titles
     * separated by a list comma.
     */
    private fun buildAgreementSpannable(context: Context): SpannableStringBuilder {
      val builder = SpannableStringBuilder("阅读并同意")

      appendAgreementLink(
        builder = builder,
        context = context,
        title = "《用户服务协议》",
        url = applicationUserServiceAgreementUrl
      )
      builder.append("、")
      appendAgreementLink(
        builder = builder,
        context = context,
        title = "《隐私协议》",
        url = applicationPrivacyPolicyUrl
      )

      return builder
    }

    private fun appendAgreementLink(
      builder: SpannableStringBuilder,
      context: Context,
      title: String,
      url: String
    ) {
      val start = builder.length
      builder.append(title)
      val end = builder.length
      // The span covers only the appended title. SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended
      // later out of the link.
      builder.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            openPrivacyProtocol(context, title, url)
          }

          override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#5D6888")
            ds.isUnderlineText = false
          }
        },
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }

    /**
     * Builds the same two links as buildAgreementSpannable inside the dialog's longer sentence,
     * which ends with the auto-register notice.
     */
    private fun buildAgreementRequiredDialogMessage(context: Context): SpannableStringBuilder {
      val builder = SpannableStringBuilder("请阅读并同意")

      appendRequiredDialogAgreementLink(
        builder = builder,
        context = context,
        title = "《用户服务协议》",
        url = applicationUserServiceAgreementUrl
      )
      builder.append("、")
      appendRequiredDialogAgreementLink(
        builder = builder,
        context = context,
        title = "《隐私协议》",
        url = applicationPrivacyPolicyUrl
      )
      builder.append("，未注册手机号验证后将自动创建账号")

      return builder
    }

    /**
     * Uses the same link style and click behaviour as appendAgreementLink, and is kept separate
     * for the dialog text.
     */
    private fun appendRequiredDialogAgreementLink(
      builder: SpannableStringBuilder,
      context: Context,
      title: String,
      url: String
    ) {
      val start = builder.length
      builder.append(title)
      val end = builder.length
      builder.setSpan(
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            openPrivacyProtocol(context, title, url)
          }

          override fun updateDrawState(ds: TextPaint) {
            ds.color = Color.parseColor("#5D6888")
            ds.isUnderlineText = false
          }
        },
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
      )
    }

    // Custom page drawn over the SDK's auth activity; its buttons drive the hidden SDK controls.
    private fun buildMainlandAuthOverlayView(context: Context): View {
      // Everything is placed with fixed dp offsets from the top of a full-screen frame. Only the
      // logo and close button add the status bar height.
      val statusBarHeight = resolveStatusBarHeight(context)
      val root = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        )
        isClickable = false
        isFocusable = false
      }

      val backgroundView = ImageView(context).apply {
        setImageResource(R.drawable.img_mainland_auth_top_bg)
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          dp(context, 259)
        ).apply {
          gravity = Gravity.TOP
        }
      }
      root.addView(backgroundView)

      // The hero image is stacked over the background image at the same size, 259dp.
      val heroImageView = ImageView(context).apply {
        setImageResource(R.drawable.img_mainland_auth_hero)
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          dp(context, 259)
        ).apply {
          gravity = Gravity.TOP
        }
      }
      root.addView(heroImageView)

      // The panel starts at 229dp, overlapping the bottom 30dp of the two images.
      val panelView = View(context).apply {
        background = ContextCompat.getDrawable(context, R.drawable.bg_mainland_auth_panel)
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
          gravity = Gravity.TOP
          topMargin = dp(context, 229)
        }
      }
      root.addView(panelView)

      val logoView = ImageView(context).apply {
        setImageResource(R.drawable.img_mainland_auth_logo)
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = FrameLayout.LayoutParams(
          dp(context, 100),
          dp(context, 27)
        ).apply {
          gravity = Gravity.START or Gravity.TOP
          leftMargin = dp(context, 24)
          topMargin = statusBarHeight + dp(context, 16)
        }
      }
      root.addView(logoView)

      val closeButton = ImageView(context).apply {
        setImageResource(R.drawable.ic_mainland_auth_close)
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(context, 2), dp(context, 2), dp(context, 2), dp(context, 2))
        isClickable = true
        isFocusable = true
        // The promise is rejected before the activity is finished, so the activity-destroyed
        // listener finds nothing pending and JavaScript gets this "back" message rather than the
        // generic cancel text.
        setOnClickListener {
          rejectPending(TENCENT_MAINLAND_AUTH_CANCELLED_CODE, "点击返回")
          finishAuthActivityIfNeeded("custom_close")
        }
        layoutParams = FrameLayout.LayoutParams(
          dp(context, 24),
          dp(context, 24)
        ).apply {
          gravity = Gravity.END or Gravity.TOP
          rightMargin = dp(context, 24)
          topMargin = statusBarHeight + dp(context, 16)
        }
      }
      root.addView(closeButton)

      val operatorServiceTextView = TextView(context).apply {
        text = buildOperatorServiceText()
        textSize = 14f
        setTextColor(Color.parseColor("#999999"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
          topMargin = dp(context, 294)
        }
      }
      root.addView(operatorServiceTextView)

      val maskedPhoneTextView = TextView(context).apply {
        text = buildMaskedPhoneText()
        textSize = 34f
        setTextColor(Color.parseColor("#272727"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
          topMargin = dp(context, 319)
        }
      }
      root.addView(maskedPhoneTextView)

      val loginButton = TextView(context).apply {
        text = "一键登录"
        textSize = 16f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        includeFontPadding = false
        typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        background = ContextCompat.getDrawable(context, R.drawable.bg_mainland_auth_primary_button)
        isClickable = true
        isFocusable = true
        // Without consent, the required-consent dialog is shown instead of logging in.
        setOnClickListener {
          Log.i(TAG, "custom login button clicked privacyChecked=$lastPrivacyChecked")
          if (!lastPrivacyChecked) {
            showAgreementRequiredDialog(context)
            return@setOnClickListener
          }
          // The SDK's hidden checkbox is set before the login click, because the SDK starts with
          // privacy unchecked through setPrivacyState(false). The result then arrives in the login
          // listener.
          manager.setCheckBoxValue(true)
          Log.i(TAG, "custom login button invoke performLoginClick")
          manager.performLoginClick()
        }
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          dp(context, 52)
        ).apply {
          gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
          leftMargin = dp(context, 24)
          rightMargin = dp(context, 24)
          topMargin = dp(context, 401)
        }
      }
      root.addView(loginButton)

      val switchButton = TextView(context).apply {
        text = "其他手机号登录"
        textSize = 16f
        setTextColor(Color.parseColor("#666666"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        background = ContextCompat.getDrawable(context, R.drawable.bg_mainland_auth_secondary_button)
        isClickable = true
        isFocusable = true
        // Ends the flow as a cancel with the same order as the close button, so JavaScript can
        // fall back to another login method.
        setOnClickListener {
          rejectPending(TENCENT_MAINLAND_AUTH_CANCELLED_CODE, "点击返回")
          finishAuthActivityIfNeeded("switch_other_phone")
        }
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          dp(context, 52)
        ).apply {
          gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
          leftMargin = dp(context, 24)
          rightMargin = dp(context, 24)
          topMargin = dp(context, 469)
        }
      }
      root.addView(switchButton)

      val noticeTextView = TextView(context).apply {
        text = "未注册手机号验证后将自动创建账号"
        textSize = 12f
        setTextColor(Color.parseColor("#A6A6A6"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT,
          FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
          topMargin = dp(context, 538)
        }
      }
      root.addView(noticeTextView)

      val agreementContainer = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
      }

      // The initial image is unchecked, but updateAgreementCheckboxVisual below immediately
      // applies lastPrivacyChecked.
      val checkboxView = ImageView(context).apply {
        setImageResource(R.drawable.bg_mainland_auth_unchecked)
        scaleType = ImageView.ScaleType.CENTER
        isClickable = true
        isFocusable = true
        // A toggle keeps three things in step: the module flag, the SDK's hidden checkbox and the
        // image. It also closes any open consent dialog.
        setOnClickListener {
          lastPrivacyChecked = !lastPrivacyChecked
          manager.setCheckBoxValue(lastPrivacyChecked)
          dismissAgreementRequiredDialog()
          Log.i(TAG, "custom agreement checkbox toggled checked=$lastPrivacyChecked")
          updateAgreementCheckboxVisual()
        }
        agreementCheckboxViewRef = WeakReference(this)
        updateAgreementCheckboxVisual()
      }
      agreementContainer.addView(
        checkboxView,
        LinearLayout.LayoutParams(
          dp(context, 20),
          dp(context, 20)
        ).apply {
          gravity = Gravity.CENTER_VERTICAL
          rightMargin = dp(context, 6)
        }
      )

      val agreementTextView = TextView(context).apply {
        text = buildAgreementSpannable(context)
        textSize = 12f
        setTextColor(Color.parseColor("#999999"))
        includeFontPadding = false
        gravity = Gravity.CENTER
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
        setLineSpacing(0f, 1.4f)
        // The text wraps within the screen width minus 88dp, but no narrower than 180dp. For
        // example, a 1080px screen at density 3 gives 816px.
        maxWidth = (context.resources.displayMetrics.widthPixels - dp(context, 88)).coerceAtLeast(dp(context, 180))
      }
      agreementContainer.addView(
        agreementTextView,
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
      )

      val agreementLayoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(context, TENCENT_MAINLAND_AUTH_AGREEMENT_BOTTOM_MARGIN_DP)
      }

      root.addView(agreementContainer, agreementLayoutParams)

      return root
    }

    /**
     * Shows the consent dialog over the auth activity, or over the given context if that is an
     * activity. Without a live activity, it falls back to a toast.
     */
    private fun showAgreementRequiredDialog(context: Context) {
      val activity = manager.getAuthActivity() ?: context as? Activity

      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        Toast.makeText(context.applicationContext, "请先阅读并同意协议", Toast.LENGTH_SHORT).show()
        return
      }

      // Any earlier dialog is dismissed first, so agreementRequiredDialog only ever tracks one
      // dialog.
      dismissAgreementRequiredDialog()
      val dialogWidth = resolveAgreementRequiredDialogWidth(activity)

      val dialog = Dialog(activity)
      dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      // Touching outside does not close the dialog, but back does.
      dialog.setCanceledOnTouchOutside(false)
      dialog.setCancelable(true)

      val container = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        background = ContextCompat.getDrawable(activity, R.drawable.bg_mainland_auth_dialog)
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setPadding(
          dp(activity, 24),
          dp(activity, 32),
          dp(activity, 24),
          dp(activity, 14)
        )
      }

      val messageView = TextView(activity).apply {
        text = buildAgreementRequiredDialogMessage(activity)
        textSize = 16f
        setTextColor(Color.parseColor("#272727"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
        setLineSpacing(0f, 1.4f)
        setPadding(dp(activity, 4), 0, dp(activity, 4), 0)
        setHorizontallyScrolling(false)
        setSingleLine(false)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
          bottomMargin = dp(activity, 32)
        }
      }
      container.addView(messageView)

      val agreeButton = TextView(activity).apply {
        text = "同意并继续"
        textSize = 18f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        includeFontPadding = false
        typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
        background = ContextCompat.getDrawable(activity, R.drawable.bg_mainland_auth_dialog_primary_button)
        isClickable = true
        isFocusable = true
        // Agree follows the same steps as checking the box and then pressing login: dismiss, mark
        // consent, sync the SDK checkbox and image, then trigger the SDK login.
        setOnClickListener {
          dismissAgreementRequiredDialog()
          lastPrivacyChecked = true
          manager.setCheckBoxValue(true)
          updateAgreementCheckboxVisual()
          Log.i(TAG, "agreement required dialog confirmed")
          manager.performLoginClick()
        }
      }
      container.addView(
        agreeButton,
        LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          dp(activity, 44)
        )
      )

      val cancelTextView = TextView(activity).apply {
        text = "不同意"
        textSize = 16f
        setTextColor(Color.parseColor("#C8C8C8"))
        gravity = Gravity.CENTER
        includeFontPadding = false
        isClickable = true
        isFocusable = true
        // Declining only closes the dialog. Consent stays unchecked and the promise stays pending.
        setOnClickListener {
          dismissAgreementRequiredDialog()
        }
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          dp(activity, 44)
        ).apply {
          topMargin = dp(activity, 10)
        }
      }
      container.addView(cancelTextView)

      dialog.setContentView(
        container,
        ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
      )
      // The field is cleared only if it still points at this dialog, so dismissing an older dialog
      // late cannot drop a newer one.
      dialog.setOnDismissListener {
        if (agreementRequiredDialog === dialog) {
          agreementRequiredDialog = null
        }
      }
      dialog.show()
      // Window padding and width are applied after show(), with the width coming from
      // resolveAgreementRequiredDialogWidth.
      dialog.window?.decorView?.setPadding(0, 0, 0, 0)
      dialog.window?.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
      // The reference is stored only after show() succeeds.
      agreementRequiredDialog = dialog
    }

    // The SDK's own number, button and privacy widgets are shrunk and moved off-screen;
    // the custom overlay view renders the visible page instead.
    private fun buildLoginUiConfig(context: Context): LoginUIConfig {
      // Number, login button and privacy text are made transparent, 1px in size and moved to -1000
      // offsets. The checkbox is hidden. The overlay is attached as a custom view, and the login
      // click and checkbox value are driven from code.
      return LoginUIConfig.Builder()
        .setAuthBGImgPath(ContextCompat.getDrawable(context, R.drawable.bg_mainland_auth_page))
        .setFullScreen(true)
        .setFitsSystemWindows(false)
        .setStatusBarHidden(false)
        .setViewPortEnabled(true)
        .setStatusBarColor(Color.TRANSPARENT)
        .setNavColor(Color.TRANSPARENT)
        .setAuthNavTransparent(true)
        .setAuthNavHidden(true)
        .setNavReturnImgHidden(true)
        .setLogoHidden(true)
        .setNumberColor(Color.TRANSPARENT)
        .setNumberSize(1)
        .setNumFieldWidth(1)
        .setNumFieldHeight(1)
        .setNumFieldOffsetX(-1000)
        .setNumFieldOffsetY(-1000)
        .setSloganHidden(true)
        .setLogBtnText("")
        .setLogBtnTextColor(Color.TRANSPARENT)
        .setLogBtnBackgroundColor(Color.TRANSPARENT)
        .setLogBtnWidth(1)
        .setLogBtnHeight(1)
        .setLogBtnOffsetX(-1000)
        .setLogBtnOffsetY(-1000)
        .setPrivacyState(false)
        .setOperatorPrivacyAtLast(false)
        .setPrivacyText("", "", "", "", "")
        .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#5D6888"))
        .setPrivacyTextSize(1)
        .setPrivacyTextLineSpacing(0f, 1.5f)
        .setPrivacyWidth(1)
        .setPrivacyGravityHorizontalCenter(true)
        .setPrivacyOffsetY(-1000)
        .setCheckedImgPath(ContextCompat.getDrawable(context, R.drawable.ic_mainland_auth_checked))
        .setUncheckedImgPath(ContextCompat.getDrawable(context, R.drawable.bg_mainland_auth_unchecked))
        .setCheckBoxWH(dp(context, 20), dp(context, 20))
        .setcheckBoxOffsetXY(-1000, -1000)
        .setCheckBoxHidden(true)
        .setPrivacyStatusBarHidden(false)
        .setPrivacyStatusBarColor(Color.WHITE)
        .setPrivacyLightColor(false)
        .addCustomView(buildMainlandAuthOverlayView(context), false, false) { _, _ -> }
        .setBackPressedAvailable(true)
        .build()
    }

    /**
     * Joins the code, message and raw message, lowercases them and looks for cancel, close or back
     * words in English or Chinese. For example, a message containing "Cancel" counts as cancelled.
     * An empty snapshot does not.
     */
    private fun isCancelled(snapshot: MainlandAuthSnapshot): Boolean {
      val statusText = buildString {
        append(snapshot.code?.toString().orEmpty())
        append(' ')
        append(snapshot.message)
        append(' ')
        append(snapshot.rawMessage)
      }.lowercase(Locale.ROOT)

      return statusText.contains("cancel") ||
        statusText.contains("close") ||
        statusText.contains("back") ||
        statusText.contains("取消") ||
        statusText.contains("关闭") ||
        statusText.contains("返回")
    }

    // Matches SDK callbacks that only report the auth page being shown, not a final result.
    private fun isAuthPageOpened(snapshot: MainlandAuthSnapshot): Boolean {
      val statusText = buildString {
        append(snapshot.code?.toString().orEmpty())
        append(' ')
        append(snapshot.message)
        append(' ')
        append(snapshot.rawMessage)
      }.lowercase(Locale.ROOT)

      // Uses the same joined, lowercased text as isCancelled. Any of the listed opened phrases, in
      // Chinese or English, marks the callback as intermediate.
      return statusText.contains("授权页拉起成功") ||
        statusText.contains("拉起授权页成功") ||
        statusText.contains("授权页已拉起") ||
        statusText.contains("拉起成功") ||
        statusText.contains("open success") ||
        statusText.contains("auth page opened") ||
        statusText.contains("打开成功")
    }
  }
}
