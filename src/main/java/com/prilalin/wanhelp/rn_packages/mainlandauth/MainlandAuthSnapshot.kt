/*
 * Holds one normalized result from the one-key login SDK and turns it into bridge maps for the
 * JavaScript side. The module builds an instance from each raw SDK callback. toPrepareMap serves
 * the phone-info step and adds availability. toLoginMap serves the login step and adds the
 * credential. Both write every scalar key, null included, so JavaScript always sees the same
 * shape.
 */
package com.prilalin.wanhelp.rn_packages.mainlandauth

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import org.json.JSONObject

internal data class MainlandAuthSnapshot(
  val code: Int?,
  val innerCode: Int?,
  val message: String,
  val rawMessage: String,
  val operatorType: String,
  val operatorLabel: String,
  val maskedPhone: String,
  val credential: String,
  val rawData: JSONObject?
) {
  fun toPrepareMap(initialized: Boolean, available: Boolean): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("initialized", initialized)
      putBoolean("available", available)
      putString("operatorType", operatorType)
      putString("operatorLabel", operatorLabel)
      putString("maskedPhone", maskedPhone)
      // A null code is written as an explicit null rather than left out. The JavaScript object
      // then always carries a "code" key.
      if (code != null) {
        putInt("code", code)
      } else {
        putNull("code")
      }
      if (innerCode != null) {
        putInt("innerCode", innerCode)
      } else {
        putNull("innerCode")
      }
      putString("message", message)
      putString("rawMessage", rawMessage)
      // rawData is the parsed JSON form of the raw message. It is left out entirely when that
      // message was not a JSON object.
      if (rawData != null) {
        putMap("rawData", jsonObjectToWritableMap(rawData))
      }
    }
  }

  fun toLoginMap(initialized: Boolean): WritableMap {
    return Arguments.createMap().apply {
      putBoolean("initialized", initialized)
      putString("credential", credential)
      putString("operatorType", operatorType)
      putString("operatorLabel", operatorLabel)
      putString("maskedPhone", maskedPhone)
      if (code != null) {
        putInt("code", code)
      } else {
        putNull("code")
      }
      if (innerCode != null) {
        putInt("innerCode", innerCode)
      } else {
        putNull("innerCode")
      }
      putString("message", message)
      putString("rawMessage", rawMessage)
      if (rawData != null) {
        putMap("rawData", jsonObjectToWritableMap(rawData))
      }
    }
  }
}
