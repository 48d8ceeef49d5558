/*
 * Keeps at most one pending WeChat payment promise and resolves it when the SDK's pay response
 * arrives. startPayment stores the promise, React context and app id; createCallbackApi rebuilds
 * an api from that stored id; handleResponse maps the response's errCode to a result;
 * resolveAndClear empties all three fields and resolves on the React UI queue thread. startPayment
 * must come first, or resolveAndClear finds no promise and the result is dropped.
 */
package com.prilalin.wanhelp.rn_packages.payment

import android.app.Activity
import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

object PaymentWechatCoordinator {
  private const val TAG = "NativePayment"

  @Volatile
  private var pendingPromise: Promise? = null

  @Volatile
  private var reactContext: ReactApplicationContext? = null

  @Volatile
  private var pendingAppId: String? = null

  /**
   * Uses the application context so the api holds no activity, and registers the app id on each
   * creation.
   */
  fun createApi(context: Context, appId: String): IWXAPI =
    WXAPIFactory.createWXAPI(context.applicationContext, appId, true).apply {
      registerApp(appId)
    }

  fun createCallbackApi(context: Context): IWXAPI? {
    // Returns null when nothing is pending, since only startPayment sets the id.
    val appId = pendingAppId?.takeIf { it.isNotBlank() } ?: return null
    return createApi(context, appId)
  }

  fun startPayment(context: ReactApplicationContext, appId: String, promise: Promise): Boolean {
    // The lock stops two calls from both claiming the slot; a second caller is resolved with
    // PAYMENT_BUSY and gets false.
    synchronized(this) {
      if (pendingPromise != null) {
        promise.resolve(PaymentResultMaps.build("fail", "PAYMENT_BUSY", "支付处理中，请稍后再试"))
        return false
      }
      pendingPromise = promise
      reactContext = context
      pendingAppId = appId
      return true
    }
  }

  fun canHandle(response: BaseResp): Boolean = response.type == ConstantsAPI.COMMAND_PAY_BY_WX

  fun handleResponse(activity: Activity, response: BaseResp) {
    Log.d(TAG, "handleWechatPayResponse errCode=${response.errCode} errStr=${response.errStr}")
    val errMessage = response.errStr?.takeIf { it.isNotBlank() }
    // errCode 0 gives success with code "0", -2 gives cancelled, and any other value, such as -1,
    // gives fail with code "-1"; a non-blank errStr replaces the default message.
    when (response.errCode) {
      BaseResp.ErrCode.ERR_OK -> resolveAndClear(
        PaymentResultMaps.build("success", "0", errMessage ?: "微信支付成功", response.errCode)
      )
      BaseResp.ErrCode.ERR_USER_CANCEL -> resolveAndClear(
        PaymentResultMaps.build("cancelled", "-2", errMessage ?: "用户取消微信支付", response.errCode)
      )
      else -> resolveAndClear(
        PaymentResultMaps.build("fail", response.errCode.toString(), errMessage ?: "微信支付失败", response.errCode)
      )
    }
    // Closes the activity that delivered the response once the result has been queued.
    activity.finish()
  }

  fun resolveAndClear(result: WritableMap) {
    val context = reactContext
    val promise = pendingPromise
    // Fields are cleared before resolving, which frees the slot for the next startPayment.
    pendingPromise = null
    reactContext = null
    pendingAppId = null
    // With no pending promise or context the result is discarded.
    if (context != null && promise != null) {
      context.runOnUiQueueThread {
        promise.resolve(result)
      }
    }
  }
}
