// Stand-in for the AMap maps SDK's MapsInitializer (not served): it keeps the privacy answers and key.
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
  var privacyShown = false
    private set
  var privacyAgreed = false
    private set
  var apiKey: String? = null
    private set

  fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
    privacyShown = isContains && isShow
  }

  fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
    privacyAgreed = isAgree
  }

  fun setApiKey(key: String) {
    apiKey = key
  }
}
