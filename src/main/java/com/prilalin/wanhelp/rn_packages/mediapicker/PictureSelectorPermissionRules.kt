package com.prilalin.wanhelp.rn_packages.mediapicker

import android.Manifest
import android.os.Build

/**
 * The album permissions of an Android version: storage before 13, the media permission of each
 * asked type from 13, and from 14 also the partial "user selected" access.
 */
internal fun resolveAlbumPermissionsForSdk(sdkInt: Int, mediaType: String): Array<String> {
  if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
    return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
  }
  val mediaPermissions = when (mediaType) {
    "video" -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
    "all" -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
  }
  return if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
    mediaPermissions + Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
  } else {
    mediaPermissions
  }
}

/**
 * Access is usable when every asked permission other than "user selected" is granted, or, from
 * Android 14, when the asked "user selected" access is granted alone (the user shared some files).
 */
internal fun hasUsablePictureSelectorPermissions(
  sdkInt: Int,
  permissions: Array<String>,
  isGranted: (String) -> Boolean
): Boolean {
  val userSelected = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
  if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && userSelected in permissions && isGranted(userSelected)) {
    return true
  }
  val required = permissions.filter { it != userSelected }
  return required.isNotEmpty() && required.all(isGranted)
}

/**
 * From Android 14 the user may close the partial-access dialog without sharing a file, which is a
 * cancellation rather than a denial.
 */
internal fun shouldTreatMissingAlbumAccessAsCancellation(sdkInt: Int): Boolean =
  sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
