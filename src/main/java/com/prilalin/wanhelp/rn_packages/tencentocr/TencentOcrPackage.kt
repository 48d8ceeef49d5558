/*
 * Registers TencentOcrModule with React Native, and no view managers.
 */
package com.prilalin.wanhelp.rn_packages.tencentocr

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class TencentOcrPackage : ReactPackage {
  /**
   * Exposes only TencentOcrModule to React Native, built with the given context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // A new module per call gives each React context its own pending-scan state.
    return listOf(TencentOcrModule(reactContext))
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
