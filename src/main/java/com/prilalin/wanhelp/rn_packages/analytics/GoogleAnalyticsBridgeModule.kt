/*
 * Registers a React Native module named GoogleAnalyticsBridge whose two methods accept properties
 * from JavaScript but only write an info log, so JS callers get a working module that sends no
 * analytics.
 */
package com.prilalin.wanhelp.rn_packages.analytics

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

private const val GOOGLE_ANALYTICS_BRIDGE_NAME = "GoogleAnalyticsBridge"
private const val GOOGLE_ANALYTICS_LOG_TAG = "GoogleAnalyticsBridge"

class GoogleAnalyticsBridgeModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = GOOGLE_ANALYTICS_BRIDGE_NAME

    @ReactMethod
    fun initialize(properties: ReadableMap?) {
        // 中国区不接 Google Analytics，这里保持 no-op。
        Log.i(GOOGLE_ANALYTICS_LOG_TAG, "initialize:china-noop")
    }

    /**
     * Like initialize, ignores the properties, including null.
     */
    @ReactMethod
    fun setDefaultProperties(properties: ReadableMap?) {
        Log.i(GOOGLE_ANALYTICS_LOG_TAG, "setDefaultProperties:china-noop")
    }
}
