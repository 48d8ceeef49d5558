// Stand-in for PictureSelector's listener interfaces (PictureSelector is not served).
package com.luck.picture.lib.interfaces

import androidx.fragment.app.Fragment

fun interface OnCallbackListener<T> {
  fun onCall(data: T)
}

fun interface OnPermissionDeniedListener {
  fun onDenied(fragment: Fragment, permissionArray: Array<String>, requestCode: Int, call: OnCallbackListener<Boolean>)
}

interface OnResultCallbackListener<T> {
  fun onResult(result: ArrayList<T>?)
  fun onCancel()
}

fun interface OnRequestPermissionListener {
  fun onCall(permissionArray: Array<String>, isResult: Boolean)
}

interface OnPermissionsInterceptListener {
  fun requestPermission(fragment: Fragment, permissionArray: Array<String>, call: OnRequestPermissionListener)
  fun hasPermissions(fragment: Fragment, permissionArray: Array<String>): Boolean
}
