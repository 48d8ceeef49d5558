/*
 * Gives JavaScript a React Native module that exposes the build's distribution channel as a
 * constant and drives post-consent SDK startup. startPostPrivacyConsentSdk calls
 * PostPrivacyConsentSdkInitializer.startAfterPrivacyConsent and resolves a map of three booleans.
 * consumeTencentPushNotificationOpen hands over a pending push-open event, or null when there is
 * none. Both methods turn any Throwable into a promise rejection with a fixed error code.
 */
package com.prilalin.wanhelp.rn_packages.appruntime

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.prilalin.wanhelp.BuildConfig
import com.prilalin.wanhelp.privacy.PostPrivacyConsentSdkInitializer

private const val APP_RUNTIME_MODULE_NAME = "AppRuntimeModule"
private const val DEFAULT_DISTRIBUTION_CHANNEL = "default"

class AppRuntimeModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = APP_RUNTIME_MODULE_NAME

    /**
     * The only constant key is distributionChannel.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return hashMapOf(
            "distributionChannel" to resolveDistributionChannel()
        )
    }

    @ReactMethod
    fun startPostPrivacyConsentSdk(promise: Promise) {
        try {
            // A context that is not an Application throws ClassCastException here, which the catch
            // turns into a rejection.
            val application = reactApplicationContext.applicationContext as Application
            val result = PostPrivacyConsentSdkInitializer.startAfterPrivacyConsent(application)
            // Each flag copies the result field of the same name, so JS reads the keys as named
            // here.
            promise.resolve(Arguments.createMap().apply {
                putBoolean(
                    "tencentPushEventRegistered",
                    result.tencentPushEventRegistered
                )
                putBoolean(
                    "orientationLifecycleRegistered",
                    result.orientationLifecycleRegistered
                )
                putBoolean(
                    "mobPrivacyPermissionSynced",
                    result.mobPrivacyPermissionSynced
                )
            })
        } catch (throwable: Throwable) {
            promise.reject(
                "APP_RUNTIME_PRIVACY_STARTUP_FAILED",
                throwable.message,
                throwable,
            )
        }
    }

    @ReactMethod
    fun consumeTencentPushNotificationOpen(promise: Promise) {
        try {
            val event = PostPrivacyConsentSdkInitializer.consumeTencentPushNotificationOpen()
            // No pending event resolves with null rather than rejecting.
            if (event == null) {
                promise.resolve(null)
                return
            }

            promise.resolve(
                Arguments.createMap().apply {
                    // Converted to Double because the bridge map has no long setter.
                    putDouble("openedAt", event.openedAt.toDouble())
                    putString("ext", event.ext)
                },
            )
        } catch (throwable: Throwable) {
            promise.reject(
                "APP_RUNTIME_CONSUME_PUSH_OPEN_FAILED",
                throwable.message,
                throwable,
            )
        }
    }

    /**
     * The value is trimmed first, so " beta " yields "beta" and "   " yields "default".
     */
    private fun resolveDistributionChannel(): String {
        val normalized = BuildConfig.DISTRIBUTION_CHANNEL.trim()
        // 渠道名为空白时回退到默认渠道。
        return normalized.ifBlank { DEFAULT_DISTRIBUTION_CHANNEL }
    }
}
