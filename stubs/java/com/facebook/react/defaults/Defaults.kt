// Stand-in for React Native's default host classes (com.facebook.react.defaults).
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost protected constructor(application: Application) :
  ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean
    get() = false

  protected open val isHermesEnabled: Boolean?
    get() = null
}

object DefaultReactHost {
  private var reactHost: ReactHost? = null

  /** One host a process, over the given ReactNativeHost's instance. */
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
    reactHost ?: object : ReactHost {}.also { reactHost = it }
}

/** The real entry point loads the new architecture's native libraries; there are none on the JVM. */
object DefaultNewArchitectureEntryPoint {
  var loaded = false
    private set

  @JvmStatic
  fun load() {
    loaded = true
  }
}
