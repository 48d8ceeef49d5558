// Stand-in for SensorsData's SensorsDataContentProvider (not served): it stores analytics events in
// SQLite under content://<application id>.SensorsDataContentProvider/events.
package com.sensorsdata.analytics.android.sdk.data

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

open class SensorsDataContentProvider : ContentProvider() {
  private lateinit var helper: SQLiteOpenHelper
  private val matcher = UriMatcher(UriMatcher.NO_MATCH)

  override fun onCreate(): Boolean {
    val context = context ?: return false
    matcher.addURI(authority(context), EVENTS, EVENTS_CODE)
    helper = object : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
      override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL, created_at INTEGER NOT NULL)")
      }

      override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    return true
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? {
    requireEvents(uri)
    val row = ContentValues(values ?: ContentValues())
    if (!row.containsKey("created_at")) row.put("created_at", System.currentTimeMillis())
    val id = helper.writableDatabase.insert(EVENTS, null, row)
    return if (id < 0) null else ContentUris.withAppendedId(uri, id)
  }

  override fun bulkInsert(uri: Uri, values: Array<out ContentValues>): Int {
    val db = helper.writableDatabase
    db.beginTransaction()
    try {
      val count = values.count { insert(uri, it) != null }
      db.setTransactionSuccessful()
      return count
    } finally {
      db.endTransaction()
    }
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    requireEvents(uri)
    return helper.writableDatabase.delete(EVENTS, selection, selectionArgs)
  }

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    requireEvents(uri)
    return helper.writableDatabase.update(EVENTS, values, selection, selectionArgs)
  }

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? {
    requireEvents(uri)
    return helper.readableDatabase.query(EVENTS, projection, selection, selectionArgs, null, null, sortOrder)
  }

  override fun getType(uri: Uri): String? =
    if (matcher.match(uri) == EVENTS_CODE) "vnd.android.cursor.dir/vnd.sensorsdata.$EVENTS" else null

  private fun requireEvents(uri: Uri) {
    require(matcher.match(uri) == EVENTS_CODE) { "unknown uri $uri" }
  }

  companion object {
    const val EVENTS = "events"
    private const val EVENTS_CODE = 1
    private const val DATABASE_NAME = "sensorsdata"

    fun authority(context: Context): String = context.packageName + ".SensorsDataContentProvider"
  }
}
