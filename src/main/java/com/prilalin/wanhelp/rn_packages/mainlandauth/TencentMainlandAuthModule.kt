package com.prilalin.wanhelp.rn_packages.mainlandauth

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import org.json.JSONArray
import org.json.JSONObject

private const val TENCENT_MAINLAND_AUTH_ACTIVITY_MISSING_CODE = "MAINLAND_ONE_KEY_ACTIVITY_MISSING"
private const val TENCENT_MAINLAND_AUTH_AGREEMENT_BOTTOM_MARGIN_DP = 60
private const val TENCENT_MAINLAND_AUTH_BUSY_CODE = "MAINLAND_ONE_KEY_BUSY"
private const val TENCENT_MAINLAND_AUTH_CANCELLED_CODE = "MAINLAND_ONE_KEY_CANCELLED"
private const val TENCENT_MAINLAND_AUTH_CONFIG_INVALID_CODE = "MAINLAND_ONE_KEY_CONFIG_INVALID"
private const val TENCENT_MAINLAND_AUTH_DIALOG_MAX_WIDTH_DP = 327
private const val TENCENT_MAINLAND_AUTH_DIALOG_MIN_WIDTH_DP = 280
private const val TENCENT_MAINLAND_AUTH_DIALOG_SIDE_MARGIN_DP = 24
private const val TENCENT_MAINLAND_AUTH_INIT_FAILED_CODE = "MAINLAND_ONE_KEY_INIT_FAILED"
private const val TENCENT_MAINLAND_AUTH_LOGIN_ACTIVITY_CLASS = "com.shlogin.sdk.view.OneKeyLoginActivity"
private const val TENCENT_MAINLAND_AUTH_LOG_TAG = "TencentMainlandAuth"
private const val TENCENT_MAINLAND_AUTH_OPEN_FAILED_CODE = "MAINLAND_ONE_KEY_OPEN_FAILED"
private const val TENCENT_MAINLAND_AUTH_RESULT_INVALID_CODE = "MAINLAND_ONE_KEY_RESULT_INVALID"
private const val TENCENT_MAINLAND_AUTH_UNAVAILABLE_CODE = "MAINLAND_ONE_KEY_UNAVAILABLE"

/**
 * Recursive: nested JSONObject and JSONArray values become nested WritableMap and WritableArray
 * values.
 */
internal fun jsonObjectToWritableMap(jsonObject: JSONObject): WritableMap {
  val map = Arguments.createMap()
  jsonObject.keys().forEach { key ->
    map.putWritableValue(key, jsonObject.opt(key))
  }
  return map
}

private fun jsonArrayToWritableArray(jsonArray: JSONArray): WritableArray {
  val array = Arguments.createArray()
  for (index in 0 until jsonArray.length()) {
    array.pushWritableValue(jsonArray.opt(index))
  }
  return array
}

/**
 * Int must be tested before Number. An Int stays an integer, while Long, Double and other numbers
 * become doubles, so a Long above 2^53 loses precision. JSONObject.NULL is the org.json marker for
 * JSON null and becomes a real null. Any other type is sent as its toString() text instead of
 * being dropped.
 */
private fun WritableMap.putWritableValue(key: String, value: Any?) {
  when (value) {
    null, JSONObject.NULL -> putNull(key)
    is Boolean -> putBoolean(key, value)
    is Int -> putInt(key, value)
    is Number -> putDouble(key, value.toDouble())
    is String -> putString(key, value)
    is JSONObject -> putMap(key, jsonObjectToWritableMap(value))
    is JSONArray -> putArray(key, jsonArrayToWritableArray(value))
    else -> putString(key, value.toString())
  }
}

/**
 * Mirrors putWritableValue for arrays. Keep the two branch lists in step.
 */
private fun WritableArray.pushWritableValue(value: Any?) {
  when (value) {
    null, JSONObject.NULL -> pushNull()
    is Boolean -> pushBoolean(value)
    is Int -> pushInt(value)
    is Number -> pushDouble(value.toDouble())
    is String -> pushString(value)
    is JSONObject -> pushMap(jsonObjectToWritableMap(value))
    is JSONArray -> pushArray(jsonArrayToWritableArray(value))
    else -> pushString(value.toString())
  }
}
