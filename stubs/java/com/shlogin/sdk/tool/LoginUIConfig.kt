// Stand-in for the one-key login SDK's page config (not served): the builder keeps each value the
// app sets, by the setter's name, for the login activity to apply.
package com.shlogin.sdk.tool

import android.graphics.drawable.Drawable
import android.view.View
import com.shlogin.sdk.listener.ShanYanCustomInterface

class LoginUIConfig private constructor(internal val values: Map<String, Any?>) {
  internal val customViews: List<View>
    get() = values.filterKeys { it.startsWith("customView") }.values.filterIsInstance<View>()

  @Suppress("UNCHECKED_CAST")
  internal fun <T> get(name: String, fallback: T): T = (values[name] ?: fallback) as T

  class Builder {
    private val values = LinkedHashMap<String, Any?>()

    private fun put(name: String, value: Any?) = apply { values[name] = value }

    fun setAuthBGImgPath(drawable: Drawable?) = put("authBGImg", drawable)
    fun setFullScreen(value: Boolean) = put("fullScreen", value)
    fun setFitsSystemWindows(value: Boolean) = put("fitsSystemWindows", value)
    fun setStatusBarHidden(value: Boolean) = put("statusBarHidden", value)
    fun setViewPortEnabled(value: Boolean) = put("viewPortEnabled", value)
    fun setStatusBarColor(color: Int) = put("statusBarColor", color)
    fun setNavColor(color: Int) = put("navColor", color)
    fun setAuthNavTransparent(value: Boolean) = put("authNavTransparent", value)
    fun setAuthNavHidden(value: Boolean) = put("authNavHidden", value)
    fun setNavReturnImgHidden(value: Boolean) = put("navReturnImgHidden", value)
    fun setLogoHidden(value: Boolean) = put("logoHidden", value)
    fun setNumberColor(color: Int) = put("numberColor", color)
    fun setNumberSize(size: Int) = put("numberSize", size)
    fun setNumFieldWidth(width: Int) = put("numFieldWidth", width)
    fun setNumFieldHeight(height: Int) = put("numFieldHeight", height)
    fun setNumFieldOffsetX(offset: Int) = put("numFieldOffsetX", offset)
    fun setNumFieldOffsetY(offset: Int) = put("numFieldOffsetY", offset)
    fun setSloganHidden(value: Boolean) = put("sloganHidden", value)
    fun setLogBtnText(text: String) = put("logBtnText", text)
    fun setLogBtnTextColor(color: Int) = put("logBtnTextColor", color)
    fun setLogBtnBackgroundColor(color: Int) = put("logBtnBackgroundColor", color)
    fun setLogBtnWidth(width: Int) = put("logBtnWidth", width)
    fun setLogBtnHeight(height: Int) = put("logBtnHeight", height)
    fun setLogBtnOffsetX(offset: Int) = put("logBtnOffsetX", offset)
    fun setLogBtnOffsetY(offset: Int) = put("logBtnOffsetY", offset)
    fun setPrivacyState(checked: Boolean) = put("privacyState", checked)
    fun setOperatorPrivacyAtLast(value: Boolean) = put("operatorPrivacyAtLast", value)
    fun setPrivacyText(start: String, first: String, second: String, third: String, end: String) =
      put("privacyText", start + first + second + third + end)
    fun setAppPrivacyColor(baseColor: Int, linkColor: Int) = put("appPrivacyColor", baseColor).put("appPrivacyLinkColor", linkColor)
    fun setPrivacyTextSize(size: Int) = put("privacyTextSize", size)
    fun setPrivacyTextLineSpacing(add: Float, multiplier: Float) = put("privacyTextLineSpacing", add to multiplier)
    fun setPrivacyWidth(width: Int) = put("privacyWidth", width)
    fun setPrivacyGravityHorizontalCenter(value: Boolean) = put("privacyGravityHorizontalCenter", value)
    fun setPrivacyOffsetY(offset: Int) = put("privacyOffsetY", offset)
    fun setCheckedImgPath(drawable: Drawable?) = put("checkedImg", drawable)
    fun setUncheckedImgPath(drawable: Drawable?) = put("uncheckedImg", drawable)
    fun setCheckBoxWH(width: Int, height: Int) = put("checkBoxWidth", width).put("checkBoxHeight", height)
    fun setcheckBoxOffsetXY(x: Int, y: Int) = put("checkBoxOffsetX", x).put("checkBoxOffsetY", y)
    fun setCheckBoxHidden(value: Boolean) = put("checkBoxHidden", value)
    fun setPrivacyStatusBarHidden(value: Boolean) = put("privacyStatusBarHidden", value)
    fun setPrivacyStatusBarColor(color: Int) = put("privacyStatusBarColor", color)
    fun setPrivacyLightColor(value: Boolean) = put("privacyLightColor", value)
    fun addCustomView(view: View, finish: Boolean, type: Boolean, listener: ShanYanCustomInterface?) =
      put("customView${values.keys.count { it.startsWith("customView") }}", view)
    fun setBackPressedAvailable(value: Boolean) = put("backPressedAvailable", value)
    fun build() = LoginUIConfig(LinkedHashMap(values))
  }
}
