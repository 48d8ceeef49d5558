/*
 * Exposes two promise-based payment launchers to JavaScript through a React Native bridge module.
 * The WeChat path checks its parameters, gets an SDK api from PaymentWechatCoordinator, confirms
 * the client is installed and sends a mini-program launch request. The Alipay path opens jumpId as
 * a URI with an ACTION_VIEW intent from the current activity. Each handled outcome resolves the
 * promise with a status/code/message map rather than rejecting it, and "success" here only means
 * the launch was handed off, not that payment finished.
 */
package com.prilalin.wanhelp.rn_packages.payment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram

class PaymentModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * JavaScript finds the module under this name, not under the class name.
   */
  override fun getName(): String = "NativePaymentModule"

  @ReactMethod
  fun startWechatPay(params: ReadableMap, promise: Promise) {
    // The app id is fixed here rather than read from params; the request's appId is only checked
    // for being present.
    val appId = "YOUR_WECHAT_APP_ID".trim()
    val requestAppId = readString(params, "appId")
    val ghAppId = readString(params, "ghAppId")
    val path = readString(params, "path")
    // Absent or null keys come back from readString as "", so any missing value gives a
    // PAYMENT_INVALID_PARAMS result before the SDK is touched.
    if (appId.isBlank() || requestAppId.isBlank() || ghAppId.isBlank() || path.isBlank()) {
      promise.resolve(PaymentResultMaps.build("fail", "PAYMENT_INVALID_PARAMS", "微信小程序支付参数缺失"))
      return
    }

    val api = PaymentWechatCoordinator.createApi(reactContext, appId)
    // Checked before building the request, so a missing client is reported as unavailable rather
    // than as a failed send.
    if (!api.isWXAppInstalled) {
      promise.resolve(PaymentResultMaps.build("unavailable", "PAYMENT_UNAVAILABLE", "未安装微信客户端"))
      return
    }

    val req = WXLaunchMiniProgram.Req().apply {
      userName = ghAppId
      this.path = path
      miniprogramType = resolveMiniProgramType(readString(params, "miniProgramType"))
    }
    val sent = api.sendReq(req)

    Log.d("NativePayment", "startWechatPay launchMiniProgram sent=$sent")
    promise.resolve(
      if (sent) PaymentResultMaps.build("success", "0", "已拉起微信小程序支付")
      else PaymentResultMaps.build("fail", "PAYMENT_START_FAILED", "拉起微信小程序支付失败")
    )
  }

  /**
   * Matching is by case-insensitive substring, with TEST tried before PREVIEW: "test" gives the
   * test type, "Preview" gives preview, and anything else, including "", gives release.
   */
  private fun resolveMiniProgramType(value: String): Int {
    return when {
      value.contains("TEST", ignoreCase = true) -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST
      value.contains("PREVIEW", ignoreCase = true) -> WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
      else -> WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
    }
  }

  @ReactMethod
  fun startAlipayPay(params: ReadableMap, promise: Promise) {
    // Starting the intent needs a foreground activity; without one the call reports unavailable.
    val activity = currentActivity
    if (activity == null) {
      promise.resolve(PaymentResultMaps.build("unavailable", "PAYMENT_UNAVAILABLE", "当前页面暂不可调起支付宝支付"))
      return
    }

    val jumpId = readString(params, "jumpId")
    if (jumpId.isBlank()) {
      promise.resolve(PaymentResultMaps.build("fail", "PAYMENT_INVALID_PARAMS", "支付宝支付参数缺少 jumpId"))
      return
    }

    // ActivityNotFoundException means no installed app handles the URI and is reported as
    // unavailable; any other exception from parsing or starting the intent is a start failure.
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(jumpId))
      activity.startActivity(intent)
      promise.resolve(PaymentResultMaps.build("success", "0", "已拉起支付宝支付"))
    } catch (e: ActivityNotFoundException) {
      promise.resolve(PaymentResultMaps.build("unavailable", "PAYMENT_UNAVAILABLE", "未安装支付宝客户端"))
    } catch (e: Exception) {
      promise.resolve(PaymentResultMaps.build("fail", "PAYMENT_START_FAILED", "拉起支付宝支付失败"))
    }
  }

  /**
   * Missing, null and whitespace-only values all become "", so callers can test with isBlank; a
   * present value is trimmed.
   */
  private fun readString(map: ReadableMap, key: String): String =
    if (map.hasKey(key) && !map.isNull(key)) map.getString(key)?.trim().orEmpty() else ""
}
