// Stand-in for ShareSDK's WhatsApp platform (not served); its app is com.whatsapp.
package cn.sharesdk.whatsapp

import cn.sharesdk.framework.Platform

class WhatsApp : Platform(NAME, "com.whatsapp") {
  companion object {
    const val NAME = "WhatsApp"
  }
}
