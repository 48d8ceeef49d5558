// Stand-in for WeChat's sign-in server (api.weixin.qq.com), which cannot be had: an HTTP server on
// this machine. start() also routes https://api.weixin.qq.com/... to it, so the app's URL constant
// stays as it is; no other https host is reachable. The WeChat app's stand-in gets each
// authorization code from issueCode(); the token endpoint answers from the code it receives, with
// an errcode for a code it did not issue (or one already used).
package com.tencent.mm.signin

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WechatSignInServer {
  const val HOST = "api.weixin.qq.com"
  private val issuedCodes = ConcurrentHashMap<String, String>()
  private var server: HttpServer? = null

  @Synchronized
  fun start() {
    if (server != null) return
    val started = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    started.createContext("/sns/oauth2/access_token") { exchange ->
      val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }.associate {
        it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
      }
      val body = exchangeCode(query["appid"], query["code"], query["grant_type"]).toString().toByteArray()
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    started.start()
    server = started
    val port = started.address.port
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") return@setURLStreamHandlerFactory null
      object : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
          if (url.host != HOST) throw IOException("no network here: ${url.host}")
          return URL("http", "127.0.0.1", port, url.file).openConnection()
        }
      }
    }
  }

  /** A new authorization code for the app, as WeChat hands it to the user's phone. */
  fun issueCode(appId: String): String = UUID.randomUUID().toString().replace("-", "").also { issuedCodes[it] = appId }

  private fun exchangeCode(appId: String?, code: String?, grantType: String?): JSONObject {
    val issuedFor = code?.let { issuedCodes.remove(it) }
    if (grantType != "authorization_code" || issuedFor == null || issuedFor != appId) {
      return JSONObject().put("errcode", 40029).put("errmsg", "invalid code")
    }
    val openId = "o" + UUID.nameUUIDFromBytes("$appId:$code".toByteArray()).toString().replace("-", "").take(27)
    return JSONObject()
      .put("access_token", UUID.randomUUID().toString().replace("-", ""))
      .put("expires_in", 7200)
      .put("refresh_token", UUID.randomUUID().toString().replace("-", ""))
      .put("openid", openId)
      .put("scope", "snsapi_userinfo")
      .put("unionid", "u" + openId.drop(1))
  }
}
