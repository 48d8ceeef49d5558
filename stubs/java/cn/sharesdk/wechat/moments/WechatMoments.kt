// Stand-in for ShareSDK's WechatMoments platform (not served); its app is com.tencent.mm.
package cn.sharesdk.wechat.moments

import cn.sharesdk.framework.Platform

class WechatMoments : Platform(NAME, "com.tencent.mm") {
  companion object {
    const val NAME = "WechatMoments"
  }
}
