// Stand-in for the one-key login SDK's login page (not served): it draws the config's background and
// custom views over the SDK's own number, login button, checkbox and privacy text, placed as the
// config says, and reports its opening and its lifecycle.
package com.shlogin.sdk.view

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.shlogin.sdk.OneKeyLoginManager
import org.json.JSONObject

class OneKeyLoginActivity : Activity() {
  private val manager = OneKeyLoginManager.getInstance()
  private lateinit var checkBox: ImageView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val config = manager.currentConfig()
    val root = FrameLayout(this)
    config.get<Drawable?>("authBGImg", null)?.let { root.background = it }
    fun place(view: View, width: String, height: String, x: String, y: String) {
      root.addView(view, FrameLayout.LayoutParams(config.get(width, -2), config.get(height, -2)).apply {
        leftMargin = config.get(x, 0)
        topMargin = config.get(y, 0)
      })
    }
    place(TextView(this).apply {
      text = manager.maskedNumber
      setTextColor(config.get("numberColor", 0xFF000000.toInt()))
      textSize = config.get("numberSize", 18).toFloat()
    }, "numFieldWidth", "numFieldHeight", "numFieldOffsetX", "numFieldOffsetY")
    place(TextView(this).apply {
      text = config.get("logBtnText", "本机号码一键登录")
      setTextColor(config.get("logBtnTextColor", 0xFFFFFFFF.toInt()))
      setBackgroundColor(config.get("logBtnBackgroundColor", 0xFF2F6BFF.toInt()))
      setOnClickListener { manager.performLoginClick() }
    }, "logBtnWidth", "logBtnHeight", "logBtnOffsetX", "logBtnOffsetY")
    checkBox = ImageView(this).apply {
      visibility = if (config.get("checkBoxHidden", false)) View.GONE else View.VISIBLE
      setOnClickListener { manager.setCheckBoxValue(!manager.checked) }
    }
    place(checkBox, "checkBoxWidth", "checkBoxHeight", "checkBoxOffsetX", "checkBoxOffsetY")
    place(TextView(this).apply {
      text = config.get("privacyText", "")
      textSize = config.get("privacyTextSize", 12).toFloat()
    }, "privacyWidth", "privacyHeight", "privacyOffsetX", "privacyOffsetY")
    config.customViews.forEach { view ->
      (view.parent as? FrameLayout)?.removeView(view)
      root.addView(view)
    }
    setContentView(root)
    manager.authActivity = this
    showChecked()
    manager.statusListener?.onActivityCreated(this)
    manager.openListener?.getOpenLoginAuthStatus(
      OneKeyLoginManager.OPEN_SUCCESS,
      JSONObject().put("innerCode", 100000).put("innerDesc", "授权页拉起成功").toString(),
    )
  }

  internal fun showChecked() {
    val config = manager.currentConfig()
    checkBox.setImageDrawable(config.get<Drawable?>(if (manager.checked) "checkedImg" else "uncheckedImg", null))
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (manager.currentConfig().get("backPressedAvailable", true)) {
      @Suppress("DEPRECATION")
      super.onBackPressed()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    if (manager.authActivity === this) manager.authActivity = null
    manager.statusListener?.onActivityDestroyed(this)
  }
}
