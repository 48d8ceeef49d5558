/*
 * Gates third-party native SDK setup behind a consent flag kept in SharedPreferences.
 * startAfterPrivacyConsent stores that flag and then runs each step.
 * prepareTencentPushNotificationClick restores push handling only when the flag is already stored,
 * and startLegacyStartup registers push and orientation without checking it. The object also
 * listens to activity lifecycle events to remember the resumed activity, so orientation tracking
 * switched on later can be told about the screen already showing. Tencent push classes are reached
 * only through reflection, and a notification click is kept as a pending record that
 * consumeTencentPushNotificationOpen hands out once.
 */
package com.prilalin.wanhelp.privacy

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.mob.MobSDK
import java.lang.reflect.Proxy
import java.util.Timer
import org.wonday.orientation.OrientationActivityLifecycle

internal object PostPrivacyConsentSdkInitializer : Application.ActivityLifecycleCallbacks {

  private const val TAG = "PostPrivacySdkStartup"
  private const val PRIVACY_PREFS = "geekpeas_privacy_consent"
  private const val KEY_NATIVE_SDK_PRIVACY_CONSENT_GRANTED =
      "native_sdk_privacy_consent_granted"

  /**
   * Once-only guards, so repeated startup calls do not register the same callbacks or listeners
   * twice.
   */
  private var appLifecycleAttached = false
  private var tencentPushEventRegistered = false
  private var orientationLifecycleRegistered = false
  private var orientationCurrentActivityResumedDispatched = false
  /**
   * Set on resume and cleared on pause or destroy of that same activity, so it is non-null only
   * while an activity is in the foreground.
   */
  private var currentActivity: Activity? = null
  /**
   * A null timestamp means no click is pending; the ext field is not checked on its own and may be
   * null even when a click is pending.
   */
  private var pendingTencentPushNotificationOpenedAt: Long? = null
  private var pendingTencentPushNotificationExt: String? = null

  data class StartupState(
      val tencentPushEventRegistered: Boolean,
      val orientationLifecycleRegistered: Boolean,
      val mobPrivacyPermissionSynced: Boolean,
  )

  data class TencentPushNotificationOpen(
      val openedAt: Long,
      val ext: String?,
  )

  /**
   * Reads and clears both fields in one synchronized step, so each click is handed out at most
   * once. A second call returns null until another click is recorded.
   */
  @Synchronized
  internal fun consumeTencentPushNotificationOpen(): TencentPushNotificationOpen? {
    val openedAt = pendingTencentPushNotificationOpenedAt ?: return null
    val notificationOpen =
        TencentPushNotificationOpen(
            openedAt = openedAt,
            ext = pendingTencentPushNotificationExt,
        )
    pendingTencentPushNotificationOpenedAt = null
    pendingTencentPushNotificationExt = null
    return notificationOpen
  }

  /**
   * Overwrites any click not yet consumed, so only the latest one survives.
   */
  @Synchronized
  private fun recordTencentPushNotificationOpen(ext: String?) {
    pendingTencentPushNotificationOpenedAt = System.currentTimeMillis()
    pendingTencentPushNotificationExt = ext
  }

  fun attach(application: Application) {
    if (appLifecycleAttached) {
      return
    }
    application.registerActivityLifecycleCallbacks(this)
    appLifecycleAttached = true
  }

  /**
   * Neither checks nor stores consent and never calls MobSDK, so mobPrivacyPermissionSynced is
   * always false here.
   */
  fun startLegacyStartup(application: Application): StartupState {
    registerTencentPushEvent(application)
    enableOrientationLifecycle(application)
    return StartupState(
        tencentPushEventRegistered = tencentPushEventRegistered,
        orientationLifecycleRegistered = orientationLifecycleRegistered,
        mobPrivacyPermissionSynced = false,
    )
  }

  /**
   * Returns true only if the config restore succeeded and the listener is registered, whether in
   * this call or an earlier one. Without stored consent it returns false and touches nothing.
   */
  fun prepareTencentPushNotificationClick(application: Application): Boolean {
    if (!isPrivacyConsentGranted(application)) {
      return false
    }

    val configReady = prepareTencentPushConfigByReflection(application)
    registerTencentPushEvent(application)
    return configReady && tencentPushEventRegistered
  }

  /**
   * The consent flag is saved first so the gated content provider and later cold starts see it.
   * The config restore result is ignored; only the registration flag is reported.
   */
  fun startAfterPrivacyConsent(application: Application): StartupState {
    markPrivacyConsentGranted(application)
    val mobPrivacyPermissionSynced = syncMobPrivacyPermission()
    prepareTencentPushConfigByReflection(application)
    registerTencentPushEvent(application)
    enableOrientationLifecycle(application)
    return StartupState(
        tencentPushEventRegistered = tencentPushEventRegistered,
        orientationLifecycleRegistered = orientationLifecycleRegistered,
        mobPrivacyPermissionSynced = mobPrivacyPermissionSynced,
    )
  }

  private fun syncMobPrivacyPermission(): Boolean {
    return try {
      // Catching Throwable makes a missing or failing MobSDK report false instead of crashing
      // startup.
      MobSDK.submitPolicyGrantResult(true)
      Log.i(TAG, "MobSDK privacy permission synced after consent")
      true
    } catch (error: Throwable) {
      Log.w(TAG, "MobSDK privacy permission sync failed: ${error.message}", error)
      false
    }
  }

  internal fun isPrivacyConsentGranted(context: Context): Boolean {
    // A missing key reads as false, so a fresh install counts as no consent.
    return context
        .getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_NATIVE_SDK_PRIVACY_CONSENT_GRANTED, false)
  }

  private fun markPrivacyConsentGranted(context: Context) {
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // read in the same process sees true immediately.
    context
        .getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(KEY_NATIVE_SDK_PRIVACY_CONSENT_GRANTED, true)
        .apply()
  }

  private fun registerTencentPushEvent(application: Application) {
    if (tencentPushEventRegistered) {
      return
    }
    try {
      // The flag is set only after success, so a failed attempt is retried on the next call.
      registerTencentPushEventByReflection(application)
      tencentPushEventRegistered = true
      Log.i(TAG, "Tencent push event registered after privacy gate")
    } catch (error: Throwable) {
      Log.w(TAG, "Tencent push event register failed: ${error.message}", error)
    }
  }

  private fun prepareTencentPushConfigByReflection(application: Application): Boolean {
    // Sets the context and the running-platform value on the TIMPushConfig singleton, then calls
    // the manager's method b with the application context. Any failure, such as a missing class or
    // method, is logged and gives false.
    return try {
      val configClass =
          Class.forName("com.tencent.qcloud.tim.push.config.TIMPushConfig")
      val config = configClass.getMethod("getInstance").invoke(null)
      configClass
          .getMethod("setContext", Context::class.java)
          .invoke(config, application.applicationContext)
      configClass
          .getMethod("setRunningPlatform", java.lang.Long.TYPE)
          .invoke(config, 5L)

      val managerClass =
          Class.forName("com.tencent.qcloud.tim.push.TIMPushManager")
      val pushManager = managerClass.getMethod("getInstance").invoke(null)
      pushManager.javaClass
          .getMethod("b", Context::class.java)
          .invoke(pushManager, application.applicationContext)
      Log.i(TAG, "Tencent push runtime restored for notification click")
      true
    } catch (error: Throwable) {
      Log.w(
          TAG,
          "Tencent push config restore failed: ${error.message}",
          error,
      )
      false
    }
  }

  private fun registerTencentPushEventByReflection(application: Application) {
    // Nested classes are looked up by their binary names with "$". The three static String fields
    // supply the event key, the sub-key and the extra-data key.
    val timPushClass = Class.forName("com.tencent.qcloud.tuicore.TUIConstants\$TIMPush")
    val offlineClass =
        Class.forName("com.tencent.qcloud.tuicore.TUIConstants\$TUIOfflinePush")
    val tuiCoreClass = Class.forName("com.tencent.qcloud.tuicore.TUICore")
    val notificationClass =
        Class.forName("com.tencent.qcloud.tuicore.interfaces.ITUINotification")

    val eventNotify = timPushClass.getField("EVENT_NOTIFY").get(null) as String
    val eventNotificationKey =
        timPushClass.getField("EVENT_NOTIFY_NOTIFICATION").get(null) as String
    val notificationExtraKey =
        offlineClass.getField("NOTIFICATION_EXT_KEY").get(null) as String

    // A dynamic proxy implements ITUINotification. Every call returns null, and only onNotifyEvent
    // does any work.
    val listener =
        Proxy.newProxyInstance(
            notificationClass.classLoader,
            arrayOf(notificationClass),
        ) { _, method, args ->
          if (method.name == "onNotifyEvent") {
            // Uses getOrNull and safe casts, so missing or differently typed arguments become null
            // instead of throwing.
            val values = args ?: emptyArray()
            val key = values.getOrNull(0) as? String
            val subKey = values.getOrNull(1) as? String
            @Suppress("UNCHECKED_CAST")
            val param = values.getOrNull(2) as? Map<String, Any?>
            Log.i(TAG, "Tencent push event notified key:$key subKey:$subKey")
            // Only the notification-click key pair records a pending open. The plugin check is
            // scheduled only when the click carries an ext string.
            if (key == eventNotify && subKey == eventNotificationKey) {
              val ext = param?.get(notificationExtraKey) as? String
              recordTencentPushNotificationOpen(ext)
              if (ext != null) {
                scheduleCheckPluginInstanceAndNotify(ext)
              }
            }
            // Runs for every onNotifyEvent call, including events whose keys did not match.
            launchMainActivity(application)
          }
          null
        }

    // registerEvent is static, so the receiver is null.
    tuiCoreClass
        .getMethod("registerEvent", String::class.java, String::class.java, notificationClass)
        .invoke(null, eventNotify, eventNotificationKey, listener)
  }

  private fun launchMainActivity(application: Application) {
    // getLaunchIntentForPackage returns null when the package has no launcher activity.
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an Application
    // context.
    val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)
    if (intent != null) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      application.startActivity(intent)
    } else {
      Log.e(TAG, "Failed to get launch intent for package: ${application.packageName}")
    }
  }

  private fun scheduleCheckPluginInstanceAndNotify(extString: String) {
    // The first run comes after 100 ms, then every 500 ms. The task receives the timer and a
    // main-looper handler, and nothing in this method cancels the timer.
    val handler = Handler(Looper.getMainLooper())
    val timer = Timer()
    val task = CheckPluginInstanceAndNotifyTask(handler, extString, timer)
    timer.scheduleAtFixedRate(task, 100L, 500L)
  }

  /**
   * Registering callbacks does not replay past events, so an activity already resumed is passed to
   * onActivityResumed by hand, once. If no activity is current, nothing is replayed and the flag
   * stays false.
   */
  private fun enableOrientationLifecycle(application: Application) {
    if (!orientationLifecycleRegistered) {
      application.registerActivityLifecycleCallbacks(
          OrientationActivityLifecycle.getInstance(),
      )
      orientationLifecycleRegistered = true
    }
    if (!orientationCurrentActivityResumedDispatched) {
      val activity = currentActivity
      if (activity != null) {
        OrientationActivityLifecycle.getInstance().onActivityResumed(activity)
        orientationCurrentActivityResumedDispatched = true
      }
    }
    Log.i(TAG, "Orientation lifecycle enabled after privacy gate")
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

  override fun onActivityStarted(activity: Activity) = Unit

  override fun onActivityResumed(activity: Activity) {
    currentActivity = activity
  }

  override fun onActivityPaused(activity: Activity) {
    // The identity check stops a late pause of an older activity from clearing a newer one that
    // has already resumed.
    if (currentActivity === activity) {
      currentActivity = null
    }
  }

  override fun onActivityStopped(activity: Activity) = Unit

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

  override fun onActivityDestroyed(activity: Activity) {
    if (currentActivity === activity) {
      currentActivity = null
    }
  }
}
