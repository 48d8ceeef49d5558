/*
 * Checks the app's runtime module around privacy consent: before consent a push click is not kept,
 * the analytics provider answers every operation with null or zero, and the SDKs stay off. One
 * consent call starts them all, and a second call repeats no registration. Each test gets a fresh
 * AppHarness. restartProcess wipes the static state held by the initializer, the push manager,
 * TUICore and the orientation library, so that a later app.onCreate() runs as it would in a new
 * process. Results are read from the promise that harness.call returns once it settles.
 */
package com.prilalin.wanhelp

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReadableMap
import com.mob.MobSDK
import com.prilalin.wanhelp.privacy.PostPrivacyConsentSdkInitializer
import com.tencent.qcloud.tim.push.TIMPushManager
import com.tencent.qcloud.tim.push.config.TIMPushConfig
import com.tencent.qcloud.tuicore.TUICore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.wonday.orientation.OrientationActivityLifecycle
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AppRuntimeModuleTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets its own harness and a
   * freshly created application.
   */
  private val harness = AppHarness()
  /**
   * The analytics provider's events table, used by the test of the store before and after consent.
   */
  private val events = Uri.parse("content://com.prilalin.geekpeas.SensorsDataContentProvider/events")

  @Test
  fun distributionChannelConstantAndAnalyticsNoOps() {
    // Starting MainActivity first brings up the bridge, so its native modules exist before they
    // are looked up.
    harness.start()
    val constants = (harness.bridge.nativeModules.getValue("AppRuntimeModule") as BaseJavaModule).constants
    // A blank or all-space channel falls back to "default", so "  " gives "default" and " beta "
    // gives "beta".
    assertEquals(BuildConfig.DISTRIBUTION_CHANNEL.trim().ifBlank { "default" }, constants["distributionChannel"])
    // Neither analytics method takes a promise, so call resolves each one to RETURNED as soon as
    // it returns.
    assertEquals(RETURNED, harness.call("GoogleAnalyticsBridge", "initialize", mapOf("appVersion" to "1.0")).value)
    assertEquals(RETURNED, harness.call("GoogleAnalyticsBridge", "setDefaultProperties", null).value)
  }

  @Test
  fun consentStartsTheSdksOnceAndHandsOutAPushClickOnce() {
    // Drops static state that earlier tests in the same JVM may have left, before onCreate runs
    // again as in a new process.
    restartProcess()
    harness.app.onCreate()
    harness.start()
    harness.push("""{"id":1}""")
    // The click came before consent, so there is nothing to consume yet.
    assertNull("a click before consent is not recorded", harness.call("AppRuntimeModule", "consumeTencentPushNotificationOpen").value)
    // Before consent a click also launches no MainActivity.
    assertFalse(harness.started.any { it.component?.className == MainActivity::class.java.name })

    // The returned map has one flag for each step the consent call performed.
    val first = harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk").value as ReadableMap
    for (flag in listOf("tencentPushEventRegistered", "orientationLifecycleRegistered", "mobPrivacyPermissionSynced")) {
      assertTrue(flag, first.getBoolean(flag))
    }
    assertTrue(PostPrivacyConsentSdkInitializer.isPrivacyConsentGranted(harness.app))
    assertTrue(MobSDK.policyGranted)
    assertEquals(5L, TIMPushConfig.getInstance().runningPlatform)
    assertTrue(TIMPushManager.getInstance().isRuntimeRestored)
    // A second consent call must not register again: the active count staying at 1 shows
    // MainActivity was replayed once in total, not once per call.
    harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk")
    assertEquals("the resumed MainActivity is replayed to the orientation lifecycle once", 1, orientationActiveCount())

    // After consent a click launches MainActivity with FLAG_ACTIVITY_NEW_TASK, which Android
    // requires when an activity is started from outside an activity.
    harness.push("""{"id":2}""")
    val launch = harness.started.last()
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // The open is handed out once. The first call returns the ext and a positive openedAt, and a
    // second call returns null.
    val open = harness.call("AppRuntimeModule", "consumeTencentPushNotificationOpen").value as ReadableMap
    assertEquals("""{"id":2}""", open.getString("ext"))
    assertTrue(open.getDouble("openedAt") > 0)
    assertNull(harness.call("AppRuntimeModule", "consumeTencentPushNotificationOpen").value)
    val callbacks = mutableListOf<List<Any?>>()
    // The push plugin answers this method through a callback rather than a promise, so exactly one
    // callback call carrying the ext is expected.
    harness.call("TencentCloudPush", "getNotificationExtInfo", callbacks = callbacks)
    assertEquals(listOf("""{"id":2}"""), callbacks.single())
  }

  @Test
  fun aLaterStartWithConsentStoredTakesPushClicksBeforeAnyConsentCall() {
    harness.start()
    harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk")
    // The consent stored by the first run outlives restartProcess, but the push runtime's restored
    // flag is reset.
    restartProcess()
    assertFalse(TIMPushManager.getInstance().isRuntimeRestored)

    // onCreate alone restores the push runtime from the stored consent, so a click is taken before
    // JavaScript makes any consent call.
    harness.app.onCreate()

    assertTrue(TIMPushManager.getInstance().isRuntimeRestored)
    harness.push("""{"id":3}""")
    val open = harness.call("AppRuntimeModule", "consumeTencentPushNotificationOpen").value as ReadableMap
    assertEquals("""{"id":3}""", open.getString("ext"))
  }

  @Test
  fun analyticsStoreIsInertUntilConsentThenWorksWithoutARestart() {
    harness.start()
    val resolver = harness.app.contentResolver
    val row = ContentValues().apply { put("data", """{"event":"AppStart"}""") }
    // Before consent all six operations are inert, and no "sensorsdata" database is created.
    assertNull(resolver.insert(events, row))
    assertEquals(0, resolver.bulkInsert(events, arrayOf(row)))
    assertNull(resolver.query(events, null, null, null, null))
    assertEquals(0, resolver.update(events, row, null, null))
    assertEquals(0, resolver.delete(events, null, null))
    assertNull(resolver.getType(events))
    assertFalse(harness.app.databaseList().contains("sensorsdata"))

    // The same provider starts working in this process once consent is given.
    harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk")

    val inserted = resolver.insert(events, row)!!
    // bulkInsert returns the number of rows inserted, here 2.
    assertEquals(2, resolver.bulkInsert(events, arrayOf(row, row)))
    val id = inserted.lastPathSegment!!
    // Updates only the row whose _id is taken from the first insert's returned URI.
    assertEquals(1, resolver.update(events, ContentValues().apply { put("data", "{}") }, "_id = ?", arrayOf(id)))
    resolver.query(events, arrayOf("data"), "_id = ?", arrayOf(id), null)!!.use {
      assertTrue(it.moveToFirst())
      assertEquals("{}", it.getString(0))
    }
    // One insert plus two bulk-inserted rows make 3, so a delete with no selection removes all 3.
    assertEquals(3, resolver.delete(events, null, null))
    assertTrue(resolver.getType(events)!!.isNotEmpty())
  }

  /**
   * Reads the orientation library's private static count of resumed activities by reflection.
   */
  private fun orientationActiveCount(): Int =
    OrientationActivityLifecycle::class.java.getDeclaredField("activeCount").apply { isAccessible = true }
      .get(null).let { (it as AtomicInteger).get() }

  /**
   * What a new process starts with: the initializer's state, the push runtime and its listeners,
   * and the orientation library's count of resumed activities.
   */
  private fun restartProcess() {
    (OrientationActivityLifecycle::class.java.getDeclaredField("activeCount").apply { isAccessible = true }.get(null) as AtomicInteger).set(0)
    // Each non-final field is set with a null receiver, as for a static field: booleans go to
    // false and every other type to null.
    for (field in PostPrivacyConsentSdkInitializer::class.java.declaredFields) {
      if (java.lang.reflect.Modifier.isFinal(field.modifiers)) continue
      field.isAccessible = true
      field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
    }
    (TUICore::class.java.getDeclaredField("registrations").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    // Marks the push runtime as not restored, as it is in a process that has not run onCreate yet.
    TIMPushManager::class.java.getDeclaredField("runtimeRestored").apply { isAccessible = true }.set(TIMPushManager.getInstance(), false)
  }
}
