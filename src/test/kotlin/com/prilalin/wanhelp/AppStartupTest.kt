/*
 * Checks that the manifest's launcher intent names MainActivity, and that after start the bridge's
 * current activity is MainActivity and its modules are exactly the eleven listed by name.
 */
package com.prilalin.wanhelp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
  @Test
  fun appStartsFromItsManifestAndRegistersEveryModuleByName() {
    val harness = AppHarness()
    val launch = harness.app.packageManager.getLaunchIntentForPackage(harness.app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))

    harness.start()

    assertTrue(harness.bridge.currentReactContext.currentActivity is MainActivity)
    // Set equality fails on an extra module as well as on a missing one.
    assertEquals(
      setOf(
        "Orientation", "TencentCloudPush", "AppRuntimeModule", "GoogleAnalyticsBridge", "AMapModule",
        "MobShareBridge", "NativePaymentModule", "NativeMediaPickerModule", "TencentOcrModule",
        "TencentFaceModule", "TencentMainlandAuthModule",
      ),
      harness.bridge.nativeModules.keys,
    )
  }
}
