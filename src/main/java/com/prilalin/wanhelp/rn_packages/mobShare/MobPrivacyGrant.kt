package com.prilalin.wanhelp.rn_packages.mobShare

import android.util.Log

import com.mob.MobSDK

/**
 * ShareSDK works only after MobSDK holds the privacy grant, so the grant is handed over again
 * before each ShareSDK call; the tag names the call in the log.
 */
internal object MobPrivacyGrant {
    fun submitBefore(tag: String) {
        MobSDK.submitPolicyGrantResult(true)
        Log.d("ShareSDK", "privacy grant submitted before $tag")
    }
}
