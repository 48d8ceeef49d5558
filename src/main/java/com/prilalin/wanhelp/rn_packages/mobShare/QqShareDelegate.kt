package com.prilalin.wanhelp.rn_packages.mobShare

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

/**
 * QQ sharing for one edition; QqShareDelegateFactory picks the implementation.
 */
interface QqShareDelegate {
    fun shareToQQ(shareParams: ReadableMap?, promise: Promise)
}
