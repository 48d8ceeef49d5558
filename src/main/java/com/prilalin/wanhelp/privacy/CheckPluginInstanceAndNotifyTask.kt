package com.prilalin.wanhelp.privacy

import android.os.Handler
import android.util.Log
import com.tencent.qcloud.rntimpush.TencentCloudPushModule
import java.util.Timer
import java.util.TimerTask

/**
 * Runs on the timer until the push plugin's module exists, then, on the handler's thread, hands
 * it the clicked notification's ext and cancels the timer.
 */
internal class CheckPluginInstanceAndNotifyTask(
    private val handler: Handler,
    private val extString: String,
    private val timer: Timer,
) : TimerTask() {

  override fun run() {
    handler.post {
      val module = TencentCloudPushModule.instance
      Log.i(TAG, "Checking push plugin instance: ${module != null}")
      if (module != null) {
        module.storeExtInfo(extString)
        timer.cancel()
      }
    }
  }

  private companion object {
    const val TAG = "PostPrivacySdkStartup"
  }
}
