// Stand-in for PictureSelector's PermissionChecker (PictureSelector is not served): asks the system
// through the fragment and reports granted or denied.
package com.luck.picture.lib.permissions

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

interface PermissionResultCallback {
  fun onGranted()
  fun onDenied()
}

class PermissionChecker private constructor() {
  private var pending: PermissionResultCallback? = null

  fun requestPermissions(fragment: Fragment, permissionArray: Array<String>, callback: PermissionResultCallback) {
    val context = fragment.requireContext()
    if (permissionArray.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
      callback.onGranted()
      return
    }
    pending = callback
    @Suppress("DEPRECATION")
    fragment.requestPermissions(permissionArray, REQUEST_CODE)
  }

  /** Called by the picker's fragment with the system's answer. */
  fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    val callback = pending.takeIf { requestCode == REQUEST_CODE } ?: return
    pending = null
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      callback.onGranted()
    } else {
      callback.onDenied()
    }
  }

  companion object {
    const val REQUEST_CODE = 10086
    private val instance = PermissionChecker()

    fun getInstance(): PermissionChecker = instance
  }
}
