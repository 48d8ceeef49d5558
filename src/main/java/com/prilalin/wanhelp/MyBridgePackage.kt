/*
 * Gives React Native six native modules, each built on the same application context, and no view
 * managers.
 */
package com.prilalin.wanhelp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.prilalin.wanhelp.rn_packages.amap.AMapModule
import com.prilalin.wanhelp.rn_packages.analytics.GoogleAnalyticsBridgeModule
import com.prilalin.wanhelp.rn_packages.appruntime.AppRuntimeModule
import com.prilalin.wanhelp.rn_packages.mediapicker.MediaPickerModule
import com.prilalin.wanhelp.rn_packages.mobShare.MobShareModule
import com.prilalin.wanhelp.rn_packages.payment.PaymentModule

/**
 * Registers the app's own native modules with React Native.
 */
class MyBridgePackage : ReactPackage {
  /**
   * Each call builds new module instances, so every React context gets its own set.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return listOf(
        AppRuntimeModule(reactContext),
        GoogleAnalyticsBridgeModule(reactContext),
        AMapModule(reactContext),
        MobShareModule(reactContext),
        PaymentModule(reactContext),
        MediaPickerModule(reactContext),
    )
  }

  /**
   * The package has no custom views, so it registers no view managers.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
