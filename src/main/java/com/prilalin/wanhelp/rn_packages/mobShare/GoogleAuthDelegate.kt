package com.prilalin.wanhelp.rn_packages.mobShare

import com.facebook.react.bridge.Promise

/**
 * Google sign-in for one edition; GoogleAuthDelegateFactory picks the implementation.
 */
interface GoogleAuthDelegate {
    fun authorize(promise: Promise)
}
