// Stand-in for ShareSDK's Facebook platform (not served); its app is com.facebook.katana.
package cn.sharesdk.facebook

import cn.sharesdk.framework.Platform

class Facebook : Platform(NAME, "com.facebook.katana") {
  companion object {
    const val NAME = "Facebook"
  }
}
