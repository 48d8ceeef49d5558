package com.prilalin.wanhelp

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The project holds no mini-app module, so this package registers none; it keeps the pay
 * protocol adapter that MainApplication hands it.
 */
class GetmeMiniappPackage : ReactPackage {
  /** The mini-app host's pay hook. */
  interface PayProtocolAdapter

  private var payProtocolAdapter: PayProtocolAdapter? = null

  fun setPayProtocolAdapter(adapter: PayProtocolAdapter?) {
    payProtocolAdapter = adapter
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return emptyList()
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
