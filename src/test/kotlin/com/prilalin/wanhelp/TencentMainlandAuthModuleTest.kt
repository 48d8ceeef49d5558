/*
 * Exercises the one-key login module against a simulated SIM: prepare reports the operator and
 * masked number, login opens the operator's login screen and settles with a credential once the
 * terms are agreed, and closing, going back or choosing another number settle as cancels. Only
 * https agreement links are accepted, for the agreement page and for login alike. Private
 * companion helpers are called by reflection to check how raw SDK codes and messages are
 * normalized.
 */
package com.prilalin.wanhelp

import android.content.Context
import android.webkit.WebView
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.prilalin.wanhelp.rn_packages.agreementwebview.AgreementWebViewActivity
import com.prilalin.wanhelp.rn_packages.mainlandauth.MainlandAuthSnapshot
import com.prilalin.wanhelp.rn_packages.mainlandauth.TencentMainlandAuthModule
import com.shlogin.sdk.view.OneKeyLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TencentMainlandAuthModuleTest {
  private val harness = AppHarness().apply {
    start()
    // Operator 46000 with number 13812345678 is expected to come out of prepare as CMCC and
    // 138****5678.
    sim("46000", "13812345678")
  }
  private val agreements = mapOf(
    "userServiceAgreementUrl" to "https://example.com/terms",
    "privacyPolicyUrl" to "https://example.com/privacy",
  )

  /**
   * Starts login without waiting, so the test can drive the login screen before reading the
   * promise.
   */
  private fun login() = harness.call("TencentMainlandAuthModule", "startMainlandOneKeyLogin", agreements, waitMs = 0)

  private fun credential(promise: PromiseImpl) = (promise.value as ReadableMap).getString("credential")!!

  @Test
  fun agreementPageOpensOnlyForHttpsLinks() {
    val opened = harness.call("TencentMainlandAuthModule", "openMainlandAgreement", mapOf("title" to "用户服务协议", "url" to "https://example.com/terms"))
    assertEquals("opened", (opened.value as ReadableMap).getString("status"))
    val page = harness.top as AgreementWebViewActivity
    assertTrue(harness.shows("用户服务协议"))
    // Walks the view tree one level per step until a level has no children, then requires exactly
    // one WebView among all views seen.
    val webView = generateSequence(listOf(page.window.decorView)) { views ->
      views.flatMap { (it as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }.ifEmpty { null }
    }.flatten().filterIsInstance<WebView>().single()
    assertEquals("https://example.com/terms", shadowOf(webView).lastLoadedUrl)
    harness.tapImage("ic_agreement_back")
    assertTrue(harness.top is MainActivity)

    // Plain http for the page, and ftp for a login link, are both refused.
    val plain = harness.call("TencentMainlandAuthModule", "openMainlandAgreement", mapOf("title" to "协议", "url" to "http://example.com/terms"))
    assertEquals("MAINLAND_ONE_KEY_CONFIG_INVALID", plain.code)
    assertEquals("MAINLAND_ONE_KEY_CONFIG_INVALID", harness.call("TencentMainlandAuthModule", "startMainlandOneKeyLogin", agreements + ("privacyPolicyUrl" to "ftp://x")).code)
  }

  @Test
  fun prepareReadsTheOperatorAndMaskedNumberOneFlowAtATime() {
    val prepared = harness.call("TencentMainlandAuthModule", "prepareMainlandOneKeyLogin").value as ReadableMap
    assertEquals(listOf(true, true, "CMCC", "中国移动", "138****5678"), listOf(
      prepared.getBoolean("initialized"), prepared.getBoolean("available"), prepared.getString("operatorType"),
      prepared.getString("operatorLabel"), prepared.getString("maskedPhone"),
    ))

    // A pending login blocks prepare, so only one flow runs at a time.
    val pending = login()
    assertEquals("MAINLAND_ONE_KEY_BUSY", harness.call("TencentMainlandAuthModule", "prepareMainlandOneKeyLogin").code)
    harness.tap("其他手机号登录")
    assertEquals("MAINLAND_ONE_KEY_CANCELLED", pending.code)
  }

  @Test
  fun loginWithTheCheckboxOrThroughTheAgreementDialog() {
    harness.call("TencentMainlandAuthModule", "prepareMainlandOneKeyLogin")
    val checked = login()
    assertTrue(harness.top is OneKeyLoginActivity)
    assertFalse("the page-opened notice leaves the flow pending", checked.settled)
    assertTrue(harness.shows("138****5678"))
    assertTrue(harness.shows("中国移动提供认证服务"))
    // Ticking the agreement image first lets the login tap go straight through to a credential of
    // at least 16 characters.
    harness.tapImage("bg_mainland_auth_unchecked")
    harness.tap("一键登录")
    assertTrue(credential(checked).length >= 16)
    assertTrue(harness.top is MainActivity)

    // Without the tick the login tap opens a dialog: declining leaves the flow pending, while
    // agreeing goes on to a fresh credential.
    val unchecked = login()
    harness.tap("一键登录")
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    harness.tap("不同意")
    assertFalse(unchecked.settled)
    harness.tap("一键登录")
    harness.tap("同意并继续")
    assertTrue(credential(unchecked) != credential(checked))
  }

  @Test
  fun closeBackAndMissingActivityEndTheFlow() {
    // The close image cancels with the SDK's back-tap text, while system back carries a different
    // cancel message.
    val closed = login()
    harness.tapImage("ic_mainland_auth_close")
    assertEquals("MAINLAND_ONE_KEY_CANCELLED" to "点击返回", closed.code to closed.message)
    assertTrue(harness.top is MainActivity)

    val backed = login()
    harness.back()
    assertEquals("MAINLAND_ONE_KEY_CANCELLED" to "用户取消一键登录", backed.code to backed.message)

    // Finishing the foreground activity first is what makes the next login end as
    // ACTIVITY_MISSING.
    harness.top!!.finish()
    harness.settle()
    assertEquals("MAINLAND_ONE_KEY_ACTIVITY_MISSING", login().code)
  }

  @Test
  fun snapshotRules() {
    val context = harness.app
    // data holds JSON inside a string: normalizeSnapshot is expected to parse it, trim its token
    // into credential, read innerCode 7 as a number, take number as maskedPhone and give code 1000
    // a fixed success message.
    val nested = snapshot(1000, """{"code":1000,"data":"{\"innerCode\":\"7\",\"token\":\" abc \"}","number":"139****0000"}""")
    assertEquals(listOf("abc", "139****0000", 7, "一键登录成功"), listOf(nested.credential, nested.maskedPhone, nested.innerCode, nested.message))
    // With a null code, the code is read from the JSON body, here 5.
    assertEquals(5, snapshot(null, """{"code":5,"msg":"x"}""").code)
    // A non-JSON message is trimmed and kept as the message with an empty credential; code 1011,
    // or code 1 with plain text, counts as a cancel, while a 1000 carrying a token does not.
    val plain = snapshot(1011, " 用户点击返回 ")
    assertEquals("" to "用户点击返回", plain.credential to plain.message)
    assertTrue(rule("isCancelled", plain))
    assertTrue(rule("isCancelled", snapshot(1, "feedback")))
    assertFalse(rule("isCancelled", snapshot(1000, """{"token":"t"}""")))
    // Opening of the page is read from innerDesc, so a plain success message does not count.
    assertTrue(rule("isAuthPageOpened", snapshot(1000, """{"innerDesc":"授权页拉起成功"}""")))
    assertFalse(rule("isAuthPageOpened", snapshot(1000, "success")))
    assertEquals(context, harness.app)
  }

  private val companion = TencentMainlandAuthModule.Companion::class.java

  /**
   * The code parameter is a boxed Integer so that null can be passed, and the companion object is
   * the receiver.
   */
  private fun snapshot(code: Int?, message: String?) = companion
    .getDeclaredMethod("normalizeSnapshot", Integer::class.java, String::class.java, Context::class.java)
    .apply { isAccessible = true }
    .invoke(TencentMainlandAuthModule.Companion, code, message, harness.app) as MainlandAuthSnapshot

  private fun rule(name: String, snapshot: MainlandAuthSnapshot) = companion
    .getDeclaredMethod(name, MainlandAuthSnapshot::class.java)
    .apply { isAccessible = true }
    .invoke(TencentMainlandAuthModule.Companion, snapshot) as Boolean
}
