/*
 * Wraps the SensorsData content provider so it stays inert until native privacy consent is stored.
 * Before then, onCreate skips the parent setup and every data call returns null or 0 without
 * reaching the parent. Once the consent flag is seen, the first such call runs the parent onCreate
 * and later calls are forwarded.
 */
package com.prilalin.wanhelp.privacy

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.sensorsdata.analytics.android.sdk.data.SensorsDataContentProvider

class PrivacyGatedSensorsDataContentProvider : SensorsDataContentProvider() {

  private companion object {
    const val TAG = "PrivacyGatedSensorsProvider"
  }

  /**
   * Becomes true only when the parent onCreate returns true. A false result leaves it false, so
   * the parent setup is tried again on the next call.
   */
  private var delegateReady = false

  override fun onCreate(): Boolean {
    // Returns true even when setup is deferred, so the provider still counts as created.
    val context = context ?: return true
    if (!PostPrivacyConsentSdkInitializer.isPrivacyConsentGranted(context)) {
      Log.i(TAG, "SensorsData provider deferred until privacy consent")
      return true
    }
    return ensureDelegateReady()
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    if (!shouldDelegate()) {
      return null
    }
    return super.insert(uri, values)
  }

  override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
    if (!shouldDelegate()) {
      return 0
    }
    return super.bulkInsert(uri, values)
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    if (!shouldDelegate()) {
      return 0
    }
    return super.delete(uri, selection, selectionArgs)
  }

  override fun update(
      uri: Uri,
      values: ContentValues?,
      selection: String?,
      selectionArgs: Array<out String>?,
  ): Int {
    if (!shouldDelegate()) {
      return 0
    }
    return super.update(uri, values, selection, selectionArgs)
  }

  override fun query(
      uri: Uri,
      projection: Array<out String>?,
      selection: String?,
      selectionArgs: Array<out String>?,
      sortOrder: String?,
  ): Cursor? {
    if (!shouldDelegate()) {
      return null
    }
    return super.query(uri, projection, selection, selectionArgs, sortOrder)
  }

  override fun getType(uri: Uri): String? {
    if (!shouldDelegate()) {
      return null
    }
    return super.getType(uri)
  }

  /**
   * Synchronized because provider calls can arrive on several binder threads at once, which would
   * otherwise let the parent onCreate run twice.
   */
  @Synchronized
  private fun ensureDelegateReady(): Boolean {
    if (delegateReady) {
      return true
    }
    delegateReady = super.onCreate()
    Log.i(TAG, "SensorsData provider enabled after privacy consent")
    return delegateReady
  }

  /**
   * Reads SharedPreferences on every call, so consent stored in the same process takes effect on
   * the next call without a restart.
   */
  private fun shouldDelegate(): Boolean {
    val context = context ?: return false
    if (!PostPrivacyConsentSdkInitializer.isPrivacyConsentGranted(context)) {
      return false
    }
    return ensureDelegateReady()
  }
}
