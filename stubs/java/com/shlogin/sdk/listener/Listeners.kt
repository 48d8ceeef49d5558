// Stand-in for the one-key login SDK's listeners (com.shlogin.sdk is not served).
package com.shlogin.sdk.listener

import android.app.Activity
import android.content.Context
import android.view.View

fun interface InitListener {
  fun getInitStatus(code: Int, result: String?)
}

fun interface GetPhoneInfoListener {
  fun getPhoneInfoStatus(code: Int, result: String?)
}

fun interface OpenLoginAuthListener {
  fun getOpenLoginAuthStatus(code: Int, result: String?)
}

fun interface OneKeyLoginListener {
  fun getOneKeyLoginStatus(code: Int, result: String?)
}

fun interface ShanYanCustomInterface {
  fun onClick(context: Context, view: View)
}

interface LoginActivityStatusListener {
  fun onActivityCreated(activity: Activity)
  fun onActivityDestroyed(activity: Activity)
}
