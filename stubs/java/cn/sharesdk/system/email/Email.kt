// Stand-in for ShareSDK's Email platform (not served); it shares through the system.
package cn.sharesdk.system.email

import cn.sharesdk.framework.Platform

class Email : Platform(NAME, null) {
  companion object {
    const val NAME = "Email"
  }
}
