// Stand-in for ShareSDK's Line platform (not served); its app is jp.naver.line.android.
package cn.sharesdk.line

import cn.sharesdk.framework.Platform

class Line : Platform(NAME, "jp.naver.line.android") {
  companion object {
    const val NAME = "Line"
  }
}
