// Stand-in for ShareSDK's QQ platform (not served); its app is com.tencent.mobileqq.
package cn.sharesdk.tencent.qq

import cn.sharesdk.framework.Platform

class QQ : Platform(NAME, "com.tencent.mobileqq") {
  companion object {
    const val NAME = "QQ"
  }
}
