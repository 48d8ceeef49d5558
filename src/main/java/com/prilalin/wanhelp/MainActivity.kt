package com.prilalin.wanhelp

import com.facebook.react.ReactActivity

/**
 * The launcher activity that hosts the React Native app.
 */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "geekpeas"
}
