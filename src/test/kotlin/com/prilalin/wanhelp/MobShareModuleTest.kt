/*
 * Drives the share bridge through AppHarness: each test calls a bridge method by name, installs
 * fake apps, plays WeChat replies back and checks what the promise settles with. The ShareSDK
 * stubs give out platforms and accept shares only once MobSDK holds a grant, so tests set or
 * withdraw that grant first. Calls made with waitMs = 0 come back pending and are read after the
 * test replies, advances time or settles.
 */
package com.prilalin.wanhelp

import android.content.Intent
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.twitter.Twitter
import com.facebook.react.bridge.ReadableMap
import com.mob.MobSDK
import com.sun.net.httpserver.HttpServer
import com.prilalin.wanhelp.rn_packages.mobShare.ChinaQqShareDelegate
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.signin.WechatSignInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MobShareModuleTest {
  private val harness = AppHarness().apply { start() }
  private val page = mapOf("title" to "极客豌豆", "url" to "https://example.com/share", "description" to "来看看")

  @Test
  fun privacyAnswerAndPlatformSignIn() {
    // Both answers resolve true; only MobSDK.policyGranted shows which answer was passed on.
    assertEquals(true, harness.call("MobShareBridge", "uploadPrivacyPermissionStatus", false).value)
    assertFalse(MobSDK.policyGranted)
    assertEquals(true, harness.call("MobShareBridge", "uploadPrivacyPermissionStatus", true).value)
    assertTrue(MobSDK.policyGranted)

    // Platform 1 is expected as Twitter; the stub's token is a random UUID without dashes, and
    // userId must appear again inside rawData.
    val first = harness.call("MobShareBridge", "authorize", 1, null).value as ReadableMap
    assertEquals("Twitter", first.getString("platform"))
    assertTrue(first.getString("token")!!.isNotEmpty())
    assertEquals(first.getString("userId"), first.getMap("rawData")!!.getString("userId"))
    assertTrue(ShareSDK.getPlatform(Twitter.NAME).isAuthValid)
    // The stub makes a new token on each authorize, so a changed token shows the stored account
    // was not simply reused.
    val second = harness.call("MobShareBridge", "authorize", 1, mapOf("scope" to "all")).value as ReadableMap
    assertNotEquals("a valid account is removed and signed in again", first.getString("token"), second.getString("token"))

    assertEquals("INVALID_PLATFORM", harness.call("MobShareBridge", "authorize", 0, null).code)
    assertEquals("INVALID_PLATFORM", harness.call("MobShareBridge", "authorize", 999, null).code)
  }

  @Test
  fun officialWechatLogin() {
    // 997 drives the official WeChat login: without the app it fails at once, and while one login
    // waits with WeChat in front a second is refused.
    assertEquals("CLIENT_NOT_INSTALLED", harness.call("MobShareBridge", "authorize", 997, null).code)
    harness.install(WECHAT)

    val login = harness.call("MobShareBridge", "authorize", 997, null, waitMs = 0)
    assertEquals("AUTHORIZE_IN_PROGRESS", harness.call("MobShareBridge", "authorize", 997, null).code)
    assertEquals(WECHAT, harness.appInFront)
    // The reply must be exchanged for a token, with uid copied from openid.
    harness.wechatAuthReply()
    harness.settle(5000) { login.settled }
    val rawData = (login.value as ReadableMap).getMap("rawData")!!
    assertTrue(rawData.getString("access_token")!!.isNotEmpty())
    assertEquals(rawData.getString("openid"), rawData.getString("uid"))
    assertEquals(7200, rawData.getInt("expires_in"))

    // A slow sign-in server: the token comes more than 1.5 s after the app is back in front.
    val server = WechatSignInServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(null) as HttpServer
    // busy opens once the /busy handler is running and release lets it answer 204, so the slow
    // login starts while that request still holds the server.
    val busy = CountDownLatch(1)
    val release = CountDownLatch(1)
    server.createContext("/busy") { busy.countDown(); release.await(); it.sendResponseHeaders(204, -1); it.close() }
    // The request runs on its own thread because the handler blocks it; busy.await keeps the login
    // from starting too early.
    thread { URL("http", "127.0.0.1", server.address.port, "/busy").openConnection().getInputStream().close() }
    busy.await()
    val slow = harness.call("MobShareBridge", "authorize", 997, null, waitMs = 0)
    harness.wechatAuthReply()
    harness.advance(1_500)
    release.countDown()
    harness.settle(5000) { slow.settled }
    // A token arriving after the 1.5 s still counts as success.
    assertEquals(null, slow.code)
    assertTrue((slow.value as ReadableMap).getMap("rawData")!!.getString("access_token")!!.isNotEmpty())

    // A user-cancel errCode is expected as a cancel, and a state other than the one sent as a
    // failure.
    assertEquals("AUTHORIZE_CANCELLED", replyTo(errCode = BaseResp.ErrCode.ERR_USER_CANCEL).code)
    assertEquals("AUTHORIZE_FAILED", replyTo(state = "someone-else").code)
    // Copying the state from the last SendAuth request sent leaves only the code wrong, so the
    // failure must come from the code check.
    val forged = harness.call("MobShareBridge", "authorize", 997, null, waitMs = 0)
    val sent = SendAuth.Req(harness.sentToOtherApps.last().extras!!)
    harness.wechatReply(SendAuth.Resp().apply { code = "not-issued"; state = sent.state })
    harness.settle(5000) { forged.settled }
    assertEquals("AUTHORIZE_FAILED", forged.code)
    assertEquals("invalid code", forged.message)

    // With no reply at all, going back and letting 1.5 s pass ends the login as a cancel.
    val noReply = harness.call("MobShareBridge", "authorize", 997, null, waitMs = 0)
    harness.back()
    harness.advance(1_500)
    assertEquals("AUTHORIZE_CANCELLED", noReply.code)
  }

  /**
   * Starts a WeChat login, answers it with the given errCode and state, and settles it before
   * returning the call.
   */
  private fun replyTo(errCode: Int = BaseResp.ErrCode.ERR_OK, state: String? = null) =
    harness.call("MobShareBridge", "authorize", 997, null, waitMs = 0).also {
      harness.wechatAuthReply(errCode, state)
      harness.settle(5000) { it.settled }
    }

  @Test
  fun sharesReachInstalledAppsEvenBeforeAnyGrant() {
    // Missing apps are reported even with the grant withdrawn; WeChat friend sharing uses
    // SHARE_FAILED with the reason in its message, QQ and Messenger use CLIENT_NOT_INSTALLED.
    MobSDK.submitPolicyGrantResult(false)
    val missing = harness.call("MobShareBridge", "shareToWechatFriend", page)
    assertEquals("SHARE_FAILED", missing.code)
    assertTrue(missing.message!!.contains("not installed"))
    assertEquals("CLIENT_NOT_INSTALLED", harness.call("MobShareBridge", "shareToQQ", page).code)
    val messenger = harness.call("MobShareBridge", "shareToMessenger", page)
    assertEquals("CLIENT_NOT_INSTALLED" to "未安装Messenger客户端", messenger.code to messenger.message)

    listOf(WECHAT, "com.tencent.mobileqq", "com.facebook.katana", "com.twitter.android", "jp.naver.line.android", "com.whatsapp").forEach { harness.install(it) }
    // Messenger also gets the fb-messenger scheme, since its share is expected as such a link with
    // the page url percent-encoded.
    harness.install("com.facebook.orca", scheme = "fb-messenger")
    val friend = harness.call("MobShareBridge", "shareToWechatFriend", page).value as ReadableMap
    assertEquals("https://example.com/share", friend.getMap("result")!!.getString("url"))
    val sent = harness.sentToOtherApps.last()
    // The stub sends ACTION_SEND to the platform package with EXTRA_TEXT set to the url, or to the
    // text when url is null.
    assertEquals(WECHAT to "https://example.com/share", sent.component!!.packageName to sent.getStringExtra(Intent.EXTRA_TEXT))
    // Moments is expected to share as type 4, SHARE_WEBPAGE in the stub.
    assertEquals(4, (harness.call("MobShareBridge", "shareToWechatMoments", page).value as ReadableMap).getMap("result")!!.getInt("shareType"))
    assertEquals(true, harness.call("MobShareBridge", "shareToQQ", page + ("thumbUrl" to "/sdcard/t.png")).value)
    assertEquals("极客豌豆", (harness.call("MobShareBridge", "shareToFacebook", page).value as ReadableMap).getMap("result")!!.getString("title"))
    assertEquals(true, harness.call("MobShareBridge", "shareToMessenger", page).value)
    assertTrue(harness.sentToOtherApps.last().dataString!!.startsWith("fb-messenger://share/?link=https%3A%2F%2Fexample.com"))
    // Text shares are expected as type 1, SHARE_TEXT in the stub; the method name is the assertion
    // message, so a failure shows which method broke.
    for (method in listOf("shareToTwitter", "shareToLine", "shareToWhatsApp")) {
      val text = (harness.call("MobShareBridge", method, mapOf("text" to "hello")).value as ReadableMap).getMap("result")!!
      assertEquals(method, "hello" to 1, text.getString("text") to text.getInt("shareType"))
    }
  }

  @Test
  fun invalidShareParametersAreRefusedWhereTheCodeChecksThem() {
    // Each of these refuses a null map as INVALID_PARAMS, while QQ has its own code and also
    // refuses a blank title.
    val methods = listOf("shareToWechatFriend", "shareToWechatMoments", "shareToFacebook", "shareToMessenger", "shareToTwitter", "shareToLine", "shareToWhatsApp")
    methods.forEach { assertEquals(it, "INVALID_PARAMS", harness.call("MobShareBridge", it, null).code) }
    assertEquals("SHARE_INVALID_PARAMS", harness.call("MobShareBridge", "shareToQQ", null).code)
    assertEquals("SHARE_INVALID_PARAMS", harness.call("MobShareBridge", "shareToQQ", mapOf("title" to "  ", "url" to "https://x")).code)

    // With the grant withdrawn again, policyGranted after each call shows whether that method had
    // set the grant before its params were refused.
    MobSDK.submitPolicyGrantResult(false)
    assertEquals("INVALID_PARAMS", harness.call("MobShareBridge", "shareToFacebook", mapOf("url" to "https://x")).code)
    assertEquals("INVALID_PARAMS", harness.call("MobShareBridge", "shareToMessenger", mapOf("title" to "t")).code)
    assertFalse("checked before the platform lookup", MobSDK.policyGranted)
    assertEquals("INVALID_PARAMS", harness.call("MobShareBridge", "shareToWechatFriend", mapOf("title" to "t")).code)
    assertTrue("checked after the platform lookup", MobSDK.policyGranted)
    assertEquals("INVALID_PARAMS", harness.call("MobShareBridge", "shareToTwitter", mapOf("title" to "t")).code)
  }

  @Test
  fun qqErrorsMapToCodes() {
    // resolveErrorCode matches on the throwable's message: not-installed wording in English or
    // Chinese wins even beside the word invalid, registration or 200100 text means unavailable,
    // invalid params gets its own code, and anything else or null is SHARE_FAILED.
    val delegate = ChinaQqShareDelegate(harness.bridge.currentReactContext)
    val cases = mapOf(
      "ClientNotExistException" to "CLIENT_NOT_INSTALLED",
      "QQ 未安装 but invalid" to "CLIENT_NOT_INSTALLED",
      "platform not registered" to "SHARE_UNAVAILABLE",
      "error 200100" to "SHARE_UNAVAILABLE",
      "Invalid share params" to "SHARE_INVALID_PARAMS",
      "timeout" to "SHARE_FAILED",
    )
    cases.forEach { (message, code) -> assertEquals(message, code, delegate.resolveErrorCode(Throwable(message))) }
    assertEquals("SHARE_FAILED", delegate.resolveErrorCode(null))
    assertEquals("未安装QQ客户端", delegate.buildClientNotInstalledMessage())
  }
}
