// Stand-in for ShareSDK's Twitter platform (not served); its app is com.twitter.android.
package cn.sharesdk.twitter

import cn.sharesdk.framework.Platform

class Twitter : Platform(NAME, "com.twitter.android") {
  companion object {
    const val NAME = "Twitter"
  }
}
