// Stand-in for ShareSDK's GooglePlus platform (not served); its app is com.google.android.apps.plus.
package cn.sharesdk.google

import cn.sharesdk.framework.Platform

class GooglePlus : Platform(NAME, "com.google.android.apps.plus") {
  companion object {
    const val NAME = "GooglePlus"
  }
}
