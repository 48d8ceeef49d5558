/*
 * Runs a WeChat OAuth login for a React Native call and settles the caller's promise with the
 * result. startAuthorization checks that no earlier promise is stored, that an app id is set and
 * that the client is installed. It then stores the promise, context and a random state, arms a
 * foreground fallback and sends a SendAuth request. The WeChat callback hands the reply to
 * handleResponse, which checks the state and error code and, on success, trades the code for an
 * access token on a background thread. Every outcome goes through resolveAndClear or
 * rejectAndClear, which wipe the shared volatile fields and the listener before settling the
 * promise.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

object WechatAuthCoordinator {
  private const val TAG = "WXAuth"
  private const val WECHAT_SCOPE = "snsapi_userinfo"
  private const val WECHAT_STATE_PREFIX = "geekpeas_android_login"
  private const val ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token"
  /**
   * After the app resumes with no callback, the flow waits this long before rejecting as
   * cancelled; a pause within that time stops the timer.
   */
  private const val NO_CALLBACK_CANCEL_DELAY_MS = 1500L
  private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
  private const val WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET"

  /**
   * Non-null while a flow is pending. startAuthorization uses it to refuse a second call, and
   * handleResponse uses it to ignore stray callbacks.
   */
  @Volatile
  internal var pendingPromise: Promise? = null

  @Volatile
  private var reactContext: ReactApplicationContext? = null

  /**
   * Random state sent with the request. The reply must echo it back.
   */
  @Volatile
  private var pendingState: String? = null

  @Volatile
  private var lifecycleListener: LifecycleEventListener? = null

  /**
   * Kept so the delayed cancellation can be removed from mainHandler before it runs.
   */
  @Volatile
  private var noCallbackCancelRunnable: Runnable? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private val secureRandom = SecureRandom()

  fun startAuthorization(context: ReactApplicationContext, promise: Promise) {
    // The lock covers only this check. pendingPromise itself is stored further down.
    synchronized(this) {
      if (pendingPromise != null) {
        promise.reject("AUTHORIZE_IN_PROGRESS", "已有微信授权流程进行中")
        return
      }
    }

    if (WECHAT_APP_ID.isBlank()) {
      promise.reject("WECHAT_CONFIG_MISSING", "微信 AppId 未配置")
      return
    }

    val api = createApi(context)
    if (!api.isWXAppInstalled) {
      promise.reject("CLIENT_NOT_INSTALLED", "未安装微信客户端")
      return
    }

    // Gives the prefix, a hyphen and 32 hex characters.
    val state = "$WECHAT_STATE_PREFIX-${randomStateToken()}"
    val request =
      SendAuth.Req().apply {
        scope = WECHAT_SCOPE
        this.state = state
      }

    // Stored before sendReq so a callback finds the promise. The fallback is registered before
    // WeChat takes the foreground, so the listener sees the pause.
    pendingPromise = promise
    reactContext = context
    pendingState = state
    registerNoCallbackFallback(context)

    val sent = api.sendReq(request)
    Log.d(TAG, "startAuthorization sendReq=$sent state=$state")
    // rejectAndClear also removes the listener that was just registered.
    if (!sent) {
      rejectAndClear("AUTHORIZE_FAILED", "拉起微信授权失败")
    }
  }

  fun handleResponse(activity: Activity, response: BaseResp) {
    Log.d(
      TAG,
      "handleResponse type=${response.type} errCode=${response.errCode} errStr=${response.errStr}",
    )

    // Covers callbacks that arrive after the flow was already settled, such as by the fallback
    // timer. The activity is still closed.
    if (pendingPromise == null) {
      Log.w(TAG, "handleResponse skipped because no pending promise")
      activity.finish()
      return
    }

    if (response !is SendAuth.Resp) {
      rejectAndClear("AUTHORIZE_FAILED", "收到未知的微信授权响应")
      activity.finish()
      return
    }

    val expectedState = pendingState
    // The check is skipped when no state is stored. Otherwise any mismatch, including a null state
    // in the reply, rejects the flow.
    if (!expectedState.isNullOrEmpty() && response.state != expectedState) {
      rejectAndClear("AUTHORIZE_FAILED", "微信授权状态校验失败")
      activity.finish()
      return
    }

    // Every branch except a valid code settles the promise here. With a valid code, the token
    // thread settles it later, and the activity is finished in both cases.
    when (response.errCode) {
      BaseResp.ErrCode.ERR_OK -> {
        val authCode = response.code
        if (authCode.isNullOrBlank()) {
          rejectAndClear("AUTHORIZE_FAILED", "微信授权结果缺少 code")
        } else {
          // WeChat has answered, so the no-callback fallback goes before the slow token exchange.
          clearAuthorizationFallback()
          exchangeAccessToken(authCode)
        }
      }

      BaseResp.ErrCode.ERR_USER_CANCEL -> {
        rejectAndClear("AUTHORIZE_CANCELLED", "用户取消授权")
      }

      BaseResp.ErrCode.ERR_AUTH_DENIED -> {
        rejectAndClear("AUTHORIZE_FAILED", "微信拒绝授权")
      }

      else -> {
        // Uses errStr when it is non-blank, otherwise a generic message.
        rejectAndClear("AUTHORIZE_FAILED", response.errStr?.takeIf { it.isNotBlank() } ?: "微信授权失败")
      }
    }

    activity.finish()
  }

  /**
   * Builds an IWXAPI on the application context, so no activity is retained, and registers the app
   * id on it.
   */
  fun createApi(context: Context): IWXAPI {
    return WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true).apply {
      registerApp(WECHAT_APP_ID)
    }
  }

  // Rejects the pending authorization if the app returns to the foreground without a WeChat callback.
  private fun registerNoCallbackFallback(context: ReactApplicationContext) {
    // Drops any earlier listener and timer so only one set is active.
    clearAuthorizationFallback()

    val listener =
      object : LifecycleEventListener {
        // A resume counts only after a pause. So the sequence is pause for WeChat, resume without
        // a callback, 1500 ms pass, then reject. A resume with no prior pause starts nothing.
        private var hasObservedHostPause = false

        override fun onHostResume() {
          if (!hasObservedHostPause) {
            return
          }
          scheduleNoCallbackCancellation("host_resume_without_wechat_callback")
        }

        override fun onHostPause() {
          hasObservedHostPause = true
          cancelNoCallbackCancellation()
        }

        // If the host is destroyed while the flow is pending, the flow is rejected as cancelled.
        override fun onHostDestroy() {
          if (pendingPromise != null) {
            rejectAndClear("AUTHORIZE_CANCELLED", "用户取消授权")
          }
        }
      }

    lifecycleListener = listener
    context.addLifecycleEventListener(listener)
  }

  private fun scheduleNoCallbackCancellation(reason: String) {
    cancelNoCallbackCancellation()
    val runnable = Runnable {
      // Rechecked because the flow may have been settled between posting and running.
      if (pendingPromise == null) return@Runnable
      Log.w(TAG, "reject pending auth because WeChat callback was not received: $reason")
      rejectAndClear("AUTHORIZE_CANCELLED", "用户取消授权")
    }
    noCallbackCancelRunnable = runnable
    mainHandler.postDelayed(runnable, NO_CALLBACK_CANCEL_DELAY_MS)
  }

  private fun cancelNoCallbackCancellation() {
    noCallbackCancelRunnable?.let(mainHandler::removeCallbacks)
    noCallbackCancelRunnable = null
  }

  private fun clearAuthorizationFallback() {
    cancelNoCallbackCancellation()
    val listener = lifecycleListener
    val context = reactContext
    if (listener != null && context != null) {
      context.removeLifecycleEventListener(listener)
    }
    lifecycleListener = null
  }

  private fun exchangeAccessToken(authCode: String) {
    // The blocking HTTP call runs on a new thread, so handleResponse returns at once.
    Thread {
      try {
        if (WECHAT_APP_ID.isBlank() || WECHAT_APP_SECRET.isBlank()) {
          rejectAndClear("WECHAT_CONFIG_MISSING", "微信授权配置缺失")
          return@Thread
        }

        // The app id, secret and code are URL-encoded. grant_type is fixed.
        val requestUrl =
          "$ACCESS_TOKEN_URL?" +
            "appid=${urlEncode(WECHAT_APP_ID)}" +
            "&secret=${urlEncode(WECHAT_APP_SECRET)}" +
            "&code=${urlEncode(authCode)}" +
            "&grant_type=authorization_code"
        val responseText = executeGet(requestUrl)
        val payload = JSONObject(responseText)
        // The error comes in the JSON body, not the status. A missing errcode counts as 0, meaning
        // success.
        val errCode = payload.optInt("errcode", 0)
        if (errCode != 0) {
          val message = payload.optString("errmsg").ifBlank { "微信令牌交换失败" }
          rejectAndClear("AUTHORIZE_FAILED", message)
          return@Thread
        }

        val openId = payload.optString("openid")
        val accessToken = payload.optString("access_token")
        if (openId.isBlank() || accessToken.isBlank()) {
          rejectAndClear("AUTHORIZE_FAILED", "微信授权结果缺少 openid 或 access_token")
          return@Thread
        }

        // The result holds only rawData. Some values appear under two keys: openid/uid,
        // access_token/token and code/authCode.
        val result = Arguments.createMap()
        val rawData =
          Arguments.createMap().apply {
            putStringIfNotBlank("openid", openId)
            putStringIfNotBlank("access_token", accessToken)
            putStringIfNotBlank("token", accessToken)
            putStringIfNotBlank("uid", openId)
            putStringIfNotBlank("refresh_token", payload.optString("refresh_token"))
            putStringIfNotBlank("scope", payload.optString("scope"))
            putStringIfNotBlank("unionid", payload.optString("unionid"))
            putStringIfNotBlank("authCode", authCode)
            putStringIfNotBlank("code", authCode)
            val expiresIn = payload.optInt("expires_in", 0)
            // expires_in is included only when it is positive, since a missing value reads as 0.
            if (expiresIn > 0) {
              putInt("expires_in", expiresIn)
            }
          }

        result.putMap("rawData", rawData)
        resolveAndClear(result)
      } catch (error: Exception) {
        Log.e(TAG, "exchangeAccessToken failed", error)
        rejectAndClear("AUTHORIZE_FAILED", error.message ?: "微信授权失败")
      }
    }.start()
  }

  private fun executeGet(requestUrl: String): String {
    val connection = (URL(requestUrl).openConnection() as HttpURLConnection).apply {
      requestMethod = "GET"
      connectTimeout = 10000
      readTimeout = 10000
      useCaches = false
      doInput = true
    }

    return try {
      val statusCode = connection.responseCode
      // Non-2xx responses are read from errorStream, falling back to inputStream when it is null.
      // They then throw with the status and body, for example a message containing "(500)".
      val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
      val body = readText(stream)
      if (statusCode !in 200..299) {
        throw IllegalStateException("微信令牌接口请求失败($statusCode): $body")
      }
      body
    } finally {
      // Runs whether reading succeeded or threw.
      connection.disconnect()
    }
  }

  private fun readText(inputStream: InputStream): String {
    // use closes the reader and the underlying stream once the whole body is read.
    return BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
  }

  private fun resolveAndClear(result: WritableMap) {
    // Taken into locals before clearPendingState nulls the fields, so a later call finds null and
    // settles nothing.
    val context = reactContext
    val promise = pendingPromise
    clearPendingState()
    if (context != null && promise != null) {
      // Settled on the UI queue thread, so calls from the token thread are handed over.
      context.runOnUiQueueThread {
        promise.resolve(result)
      }
    }
  }

  private fun rejectAndClear(code: String, message: String) {
    val context = reactContext
    val promise = pendingPromise
    clearPendingState()
    if (context != null && promise != null) {
      context.runOnUiQueueThread {
        promise.reject(code, message)
      }
    }
  }

  private fun clearPendingState() {
    // Called first, while reactContext is still set, so the listener can be removed from that
    // context.
    clearAuthorizationFallback()
    pendingPromise = null
    reactContext = null
    pendingState = null
  }

  private fun WritableMap.putStringIfNotBlank(key: String, value: String?) {
    // Skips null and blank values, so optString's empty default never reaches JS.
    if (!value.isNullOrBlank()) {
      putString(key, value)
    }
  }

  private fun urlEncode(value: String): String {
    return URLEncoder.encode(value, Charsets.UTF_8.name())
  }

  private fun randomStateToken(): String {
    val bytes = ByteArray(16)
    secureRandom.nextBytes(bytes)
    // Each byte becomes two lowercase hex digits, for example -1 becomes "ff", so 16 bytes give 32
    // characters.
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
