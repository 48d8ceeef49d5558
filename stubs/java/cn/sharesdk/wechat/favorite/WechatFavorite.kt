// Stand-in for ShareSDK's WechatFavorite platform (not served); its app is com.tencent.mm.
package cn.sharesdk.wechat.favorite

import cn.sharesdk.framework.Platform

class WechatFavorite : Platform(NAME, "com.tencent.mm") {
  companion object {
    const val NAME = "WechatFavorite"
  }
}
