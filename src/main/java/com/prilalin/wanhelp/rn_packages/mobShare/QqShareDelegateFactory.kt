/*
 * Supplies the QqShareDelegate behind MobShareModule.shareToQQ, always a ChinaQqShareDelegate.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import com.facebook.react.bridge.ReactApplicationContext

internal const val QQ_SHARE_LOG_TAG = "QqShareDelegate"

object QqShareDelegateFactory {
    fun create(reactContext: ReactApplicationContext): QqShareDelegate =
        ChinaQqShareDelegate(reactContext)
}
