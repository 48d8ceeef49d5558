/*
 * Answers PictureSelector's permission hooks with the same usability check the module runs before
 * opening the gallery. requestPermission replies at once when access is usable. Otherwise it
 * queues the caller under requestLock, and only a caller that finds no request in flight asks
 * PermissionChecker, whose result drains the whole queue through settlePendingRequests.
 */
package com.prilalin.wanhelp.rn_packages.mediapicker

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener
import com.luck.picture.lib.interfaces.OnRequestPermissionListener
import com.luck.picture.lib.permissions.PermissionChecker
import com.luck.picture.lib.permissions.PermissionResultCallback

/**
 * 合并并发的权限请求：同一时间只发起一次系统请求，结果返回后统一回调所有等待的请求。
 */
object PictureSelectorPermissionInterceptor : OnPermissionsInterceptListener {
  /**
   * The fragment is kept so that its context can be re-read when the queue is settled.
   */
  private data class PendingPermissionRequest(
    val fragment: Fragment,
    val permissions: Array<String>,
    val callback: OnRequestPermissionListener
  )

  /**
   * Guards both pendingRequests and requestActive; callbacks are invoked outside it.
   */
  private val requestLock = Any()
  private val pendingRequests = mutableListOf<PendingPermissionRequest>()
  private var requestActive = false

  override fun hasPermissions(fragment: Fragment, permissions: Array<String>): Boolean {
    val context = fragment.context ?: return false
    return hasUsablePermissions(context, permissions)
  }

  override fun requestPermission(
    fragment: Fragment,
    permissions: Array<String>,
    callback: OnRequestPermissionListener
  ) {
    val context = fragment.context
    if (context != null && hasUsablePermissions(context, permissions)) {
      callback.onCall(permissions, true)
      return
    }

    // The caller is queued before the busy check, so one arriving mid-request is answered when the
    // running request settles.
    val shouldStartRequest = synchronized(requestLock) {
      pendingRequests.add(PendingPermissionRequest(fragment, permissions, callback))
      if (requestActive) {
        false
      } else {
        requestActive = true
        true
      }
    }

    if (!shouldStartRequest) {
      return
    }

    // The system is asked only with the starting caller's fragment and permissions.
    val permissionChecker = PermissionChecker.getInstance()
    permissionChecker.requestPermissions(
      fragment,
      permissions,
      object : PermissionResultCallback {
        override fun onGranted() {
          settlePendingRequests(true)
        }

        override fun onDenied() {
          settlePendingRequests(false)
        }
      }
    )
  }

  fun settlePendingRequests(forceGranted: Boolean) {
    // The queue is copied and emptied under the lock before any callback runs, so a callback that
    // requests again starts a new system request.
    val pending = synchronized(requestLock) {
      val snapshot = pendingRequests.toList()
      pendingRequests.clear()
      requestActive = false
      snapshot
    }

    // The system was asked only for the first caller's permissions, so forceGranted answers only
    // callers whose permissions are among them; the others are checked as they stand now.
    val requested = pending.firstOrNull()?.permissions.orEmpty()
    pending.forEach { request ->
      val granted = (forceGranted && request.permissions.all { it in requested }) || run {
        val context = request.fragment.context
        context != null && hasUsablePermissions(context, request.permissions)
      }
      request.callback.onCall(request.permissions, granted)
    }
  }

  /**
   * Also used by the module's album pre-check and by the picker's hasPermissions hook.
   */
  internal fun hasUsablePermissions(context: Context, permissions: Array<String>): Boolean {
    return hasUsablePictureSelectorPermissions(Build.VERSION.SDK_INT, permissions) { permission ->
      ContextCompat.checkSelfPermission(context, permission) ==
        PackageManager.PERMISSION_GRANTED
    }
  }
}
