/*
 * Registers TencentMainlandAuthModule with React Native.
 */
package com.prilalin.wanhelp.rn_packages.mainlandauth

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.Collections

class TencentMainlandAuthPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(TencentMainlandAuthModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // The package provides no native UI components.
    return Collections.emptyList()
  }
}
