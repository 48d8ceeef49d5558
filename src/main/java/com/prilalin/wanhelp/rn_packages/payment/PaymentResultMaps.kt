/*
 * Builds the result map returned to JavaScript with status, code and message; errCode is added
 * only when passed, so launch-stage results leave it out.
 */
package com.prilalin.wanhelp.rn_packages.payment

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

object PaymentResultMaps {
  fun build(status: String, code: String, message: String, errCode: Int? = null): WritableMap =
    Arguments.createMap().apply {
      putString("status", status)
      putString("code", code)
      putString("message", message)
      if (errCode != null) {
        putInt("errCode", errCode)
      }
    }
}
