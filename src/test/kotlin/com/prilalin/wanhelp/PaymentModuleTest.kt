/*
 * Checks the payment bridge with fake WeChat and Alipay apps: startWechatPay is expected to open a
 * mini program through WeChat's provider and startAlipayPay to open an alipays link, each settling
 * with a status and a code. The last test sends WeChat responses to PaymentWechatCoordinator,
 * which takes one payment at a time and must settle only on a payment response.
 */
package com.prilalin.wanhelp

import android.content.Intent
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.prilalin.geekpeas.wxapi.WXEntryActivity
import com.prilalin.wanhelp.rn_packages.payment.PaymentWechatCoordinator
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentModuleTest {
  private val harness = AppHarness().apply { start() }
  private val order = mapOf("appId" to "wx-demo", "ghAppId" to "gh_0123456789ab", "path" to "pages/pay/index?order=42")

  private fun result(promise: PromiseImpl) = (promise.value as ReadableMap).let { it.getString("status") to it.getString("code") }

  @Test
  fun wechatMiniProgramPayment() {
    assertEquals("fail" to "PAYMENT_INVALID_PARAMS", result(harness.call("NativePaymentModule", "startWechatPay", order - "path")))
    assertEquals("unavailable" to "PAYMENT_UNAVAILABLE", result(harness.call("NativePaymentModule", "startWechatPay", order)))
    harness.install(WECHAT)

    // Expected type codes: RELEASE and blank give 0, test gives 1, Preview gives 2 and
    // PREVIEW_TEST gives 1, so case is ignored and a type mentioning test wins over preview.
    val types = mapOf("RELEASE" to "0", "" to "0", "test" to "1", "Preview" to "2", "PREVIEW_TEST" to "1")
    types.forEach { (type, expected) ->
      assertEquals("success" to "0", result(harness.call("NativePaymentModule", "startWechatPay", order + ("miniProgramType" to type))))
      // Args 1 to 3 of each provider request are expected as ghAppId, path and the type code.
      val (uri, args) = AppHarness.WechatProvider.requests.last()
      assertEquals("launchWXMiniprogram", uri.lastPathSegment)
      assertEquals(type, listOf("gh_0123456789ab", "pages/pay/index?order=42", expected), args.subList(1, 4))
    }
  }

  @Test
  fun alipayPayment() {
    // The padded jumpId is expected to reach the Alipay app trimmed, while a blank one is invalid.
    val link = mapOf("jumpId" to " alipays://platformapi/startapp?appId=20000067 ")
    assertEquals("fail" to "PAYMENT_INVALID_PARAMS", result(harness.call("NativePaymentModule", "startAlipayPay", mapOf("jumpId" to " "))))
    assertEquals("unavailable" to "PAYMENT_UNAVAILABLE", result(harness.call("NativePaymentModule", "startAlipayPay", link)))
    harness.install("com.eg.android.AlipayGphone", scheme = "alipays")
    assertEquals("success" to "0", result(harness.call("NativePaymentModule", "startAlipayPay", link)))
    assertEquals("alipays://platformapi/startapp?appId=20000067", harness.sentToOtherApps.last().dataString)

    // Once the foreground activity is finished, the same link is expected to report unavailable
    // again.
    harness.back()
    harness.top!!.finish()
    harness.settle()
    assertEquals("unavailable" to "PAYMENT_UNAVAILABLE", result(harness.call("NativePaymentModule", "startAlipayPay", link)))
  }

  @Test
  fun wechatCallbacksReachTheirCoordinators() {
    val context = harness.bridge.currentReactContext
    // errCode 0 is success, user cancel is cancelled and -1 is fail, each with the errCode as its
    // code text.
    val outcomes = mapOf(BaseResp.ErrCode.ERR_OK to ("success" to "0"), BaseResp.ErrCode.ERR_USER_CANCEL to ("cancelled" to "-2"), -1 to ("fail" to "-1"))
    outcomes.forEach { (errCode, expected) ->
      val payment = PromiseImpl()
      assertTrue(PaymentWechatCoordinator.startPayment(context, "wx-demo", payment))
      val busy = PromiseImpl()
      assertFalse(PaymentWechatCoordinator.startPayment(context, "wx-demo", busy))
      assertEquals("fail" to "PAYMENT_BUSY", result(busy))

      // An auth response arrives first and must be ignored; only the PayResp settles the payment.
      harness.wechatReply(SendAuth.Resp().apply { this.errCode = 0 })
      assertFalse("an auth response is not a payment's", payment.settled)
      harness.wechatReply(PayResp().apply { this.errCode = errCode })
      assertEquals(expected, result(payment))
      assertEquals(errCode, (payment.value as ReadableMap).getInt("errCode"))
      assertTrue(harness.top is MainActivity)
    }

    // A start without WeChat's data is expected to close WXEntryActivity at once, though the start
    // itself is still recorded.
    harness.app.startActivity(Intent(harness.app, WXEntryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    harness.settle()
    assertTrue("an intent that is not WeChat's is closed", harness.top is MainActivity)
    assertTrue(harness.started.last().component!!.className == WXEntryActivity::class.java.name)
  }
}
