// Stand-in for the one-key login SDK (com.shlogin.sdk is not served). The operator's number check is
// a sign-in service and is not rebuilt: the masked number and operator come from the phone's SIM,
// and a login on the SDK's page answers with a new token once its privacy box is checked.
package com.shlogin.sdk

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.shlogin.sdk.listener.GetPhoneInfoListener
import com.shlogin.sdk.listener.InitListener
import com.shlogin.sdk.listener.LoginActivityStatusListener
import com.shlogin.sdk.listener.OneKeyLoginListener
import com.shlogin.sdk.listener.OpenLoginAuthListener
import com.shlogin.sdk.tool.LoginUIConfig
import com.shlogin.sdk.view.OneKeyLoginActivity
import org.json.JSONObject
import java.util.UUID

class OneKeyLoginManager private constructor() {
  private val handler = Handler(Looper.getMainLooper())
  private var preIntStatus = false
  private var config: LoginUIConfig? = null
  internal var statusListener: LoginActivityStatusListener? = null
  internal var openListener: OpenLoginAuthListener? = null
  private var loginListener: OneKeyLoginListener? = null
  internal var authActivity: OneKeyLoginActivity? = null
  internal var checked = false
  internal var maskedNumber = ""

  fun init(context: Context, appId: String, listener: InitListener) {
    handler.post {
      if (appId.isBlank()) listener.getInitStatus(-1, "appId 为空") else listener.getInitStatus(INIT_SUCCESS, "初始化成功")
    }
  }

  fun getPhoneInfo(listener: GetPhoneInfoListener) {
    val context = ActivityThread.currentApplication()
    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    @Suppress("DEPRECATION", "MissingPermission")
    val number = runCatching { telephony.line1Number }.getOrNull().orEmpty().filter { it.isDigit() }.takeLast(11)
    handler.post {
      if (number.length < 7) {
        preIntStatus = false
        listener.getPhoneInfoStatus(PHONE_INFO_FAILED, JSONObject().put("innerDesc", "未获取到本机号码").toString())
      } else {
        preIntStatus = true
        val masked = number.take(3) + "****" + number.takeLast(4)
        maskedNumber = masked
        listener.getPhoneInfoStatus(PHONE_INFO_SUCCESS, JSONObject().put("number", masked).put("telecom", getOperatorType(context)).toString())
      }
    }
  }

  fun getPreIntStatus(): Boolean = preIntStatus

  fun getOperatorType(context: Context): String {
    val operator = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperator.orEmpty()
    return when (operator) {
      "46000", "46002", "46004", "46007", "46008", "46013" -> "CMCC"
      "46001", "46006", "46009", "46010" -> "CUCC"
      "46003", "46005", "46011", "46012" -> "CTCC"
      else -> "UNKNOWN"
    }
  }

  fun setAuthThemeConfig(config: LoginUIConfig) {
    this.config = config
  }

  internal fun currentConfig(): LoginUIConfig = config ?: LoginUIConfig.Builder().build()

  fun setLoginActivityStatusListener(listener: LoginActivityStatusListener) {
    statusListener = listener
  }

  fun openLoginAuth(isFinish: Boolean, openListener: OpenLoginAuthListener, loginListener: OneKeyLoginListener) {
    val context = ActivityThread.currentApplication()
    this.openListener = openListener
    this.loginListener = loginListener
    checked = currentConfig().get("privacyState", false)
    context.startActivity(Intent(context, OneKeyLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  fun getAuthActivity(): Activity? = authActivity

  fun finishAuthActivity() {
    authActivity?.finish()
  }

  fun setCheckBoxValue(isChecked: Boolean) {
    checked = isChecked
    authActivity?.showChecked()
  }

  /** The SDK's own login button: a token once the privacy box is checked. */
  fun performLoginClick() {
    val listener = loginListener ?: return
    if (!checked) {
      listener.getOneKeyLoginStatus(NOT_AGREED, JSONObject().put("innerDesc", "请先阅读并同意服务条款").toString())
      return
    }
    val token = UUID.randomUUID().toString().replace("-", "")
    listener.getOneKeyLoginStatus(LOGIN_SUCCESS, JSONObject().put("token", token).toString())
  }

  companion object {
    const val INIT_SUCCESS = 1022
    const val PHONE_INFO_SUCCESS = 1022
    const val PHONE_INFO_FAILED = 1023
    const val OPEN_SUCCESS = 1000
    const val LOGIN_SUCCESS = 1000
    const val NOT_AGREED = 1014
    private val instance = OneKeyLoginManager()

    fun getInstance(): OneKeyLoginManager = instance
  }
}
