/*
 * Pushes the app's current privacy-consent answer into the AMap map, location and search SDKs, and
 * sets their API key only when consent is granted. Both public methods read consent from
 * PostPrivacyConsentSdkInitializer and apply it; ensureAgreed also returns it so callers can gate
 * AMap use.
 */
package com.prilalin.wanhelp.rn_packages.amap

import android.content.Context
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.prilalin.wanhelp.privacy.PostPrivacyConsentSdkInitializer

object AMapPrivacyGate {
    private const val AMAP_API_KEY = "YOUR_AMAP_API_KEY"

    fun syncCurrentState(context: Context) {
        applyPrivacyState(context, hasPrivacyConsent(context))
    }

    /**
     * Pushes the not-agreed state to the SDKs even when it returns false.
     */
    fun ensureAgreed(context: Context): Boolean {
        val granted = hasPrivacyConsent(context)
        applyPrivacyState(context, granted)
        return granted
    }

    private fun hasPrivacyConsent(context: Context): Boolean {
        return PostPrivacyConsentSdkInitializer.isPrivacyConsentGranted(context)
    }

    private fun applyPrivacyState(context: Context, agreed: Boolean) {
        // Falls back to the given context when applicationContext is null.
        val target = context.applicationContext ?: context

        // Each SDK gets the same pair of calls, with the middle argument fixed at true and the
        // rest following the consent flag.
        MapsInitializer.updatePrivacyShow(target, true, agreed)
        MapsInitializer.updatePrivacyAgree(target, agreed)

        AMapLocationClient.updatePrivacyShow(target, true, agreed)
        AMapLocationClient.updatePrivacyAgree(target, agreed)

        ServiceSettings.updatePrivacyShow(target, true, agreed)
        ServiceSettings.updatePrivacyAgree(target, agreed)

        // Without consent the key is not set here.
        if (agreed) {
            MapsInitializer.setApiKey(AMAP_API_KEY)
            ServiceSettings.getInstance().setApiKey(AMAP_API_KEY)
        }
    }
}
