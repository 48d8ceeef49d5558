// Stand-in for ShareSDK's Wechat platform (not served); its app is com.tencent.mm.
package cn.sharesdk.wechat.friends

import cn.sharesdk.framework.Platform

class Wechat : Platform(NAME, "com.tencent.mm") {
  companion object {
    const val NAME = "Wechat"
  }
}
