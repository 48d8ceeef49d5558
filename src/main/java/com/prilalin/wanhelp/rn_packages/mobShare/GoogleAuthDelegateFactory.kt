/*
 * Supplies a GoogleAuthDelegate whose authorize rejects every promise with GOOGLE_AUTH_UNAVAILABLE
 * and never resolves, so callers always take the error path.
 */
package com.prilalin.wanhelp.rn_packages.mobShare

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * 国内版 Google 授权默认实现，始终返回不可用错误。
 */
object GoogleAuthDelegateFactory {
    fun create(reactContext: ReactApplicationContext): GoogleAuthDelegate {
        return object : GoogleAuthDelegate {
            override fun authorize(promise: Promise) {
                promise.reject("GOOGLE_AUTH_UNAVAILABLE", "国内版暂不支持 Google 授权")
            }
        }
    }
}
