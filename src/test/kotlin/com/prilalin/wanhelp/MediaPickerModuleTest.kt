/*
 * Drives the native media picker through the bridge, acting as the person who taps file names and
 * the counted done button, and grants or refuses permissions, which answers the picker's open
 * request. select passes waitMs 0, so each call comes back with a pending promise while the test
 * works the picker, and the promise settles after a later tap, back or grant. The last two tests
 * call the limit and permission helpers directly with chosen SDK levels.
 */
package com.prilalin.wanhelp

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.Manifest.permission.RECORD_AUDIO
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import com.prilalin.wanhelp.rn_packages.mediapicker.PictureSelectorPermissionInterceptor
import com.prilalin.wanhelp.rn_packages.mediapicker.PictureSelectorSelectionLimits
import com.prilalin.wanhelp.rn_packages.mediapicker.hasUsablePictureSelectorPermissions
import com.prilalin.wanhelp.rn_packages.mediapicker.resolveAlbumPermissionsForSdk
import com.prilalin.wanhelp.rn_packages.mediapicker.resolvePictureSelectorSelectionLimits
import com.prilalin.wanhelp.rn_packages.mediapicker.shouldTreatMissingAlbumAccessAsCancellation
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaPickerModuleTest {
  /**
   * Every test starts the app first, so MainActivity is on top when the picker needs an activity.
   */
  private val harness = AppHarness().apply { start() }

  /**
   * Only valid for a resolved promise: a pending or rejected one has no map to cast.
   */
  private fun files(promise: PromiseImpl): List<Map<*, *>> {
    @Suppress("UNCHECKED_CAST")
    return (promise.value as ReadableMap).toHashMap()["files"] as List<Map<*, *>>
  }

  private fun select(options: Map<String, Any?>) = harness.call("NativeMediaPickerModule", "select", options, waitMs = 0)

  @Test
  fun picksPicturesVideosAndCameraShots() {
    // Three images of known sizes and one plain 2048-byte file that stands as a video.
    harness.media("DCIM/Camera/beach.jpg", 800, 600)
    harness.media("Pictures/cat.png", 300, 200)
    harness.media("Pictures/dog.png", 320, 240)
    harness.media("Movies/clip.mp4")
    harness.grant(READ_MEDIA_IMAGES)
    harness.grant(READ_MEDIA_VIDEO)

    val single = select(mapOf("mediaType" to "image"))
    // While one picker is open, a second select is rejected at once with MEDIA_PICKER_BUSY.
    assertEquals("MEDIA_PICKER_BUSY", select(mapOf("mediaType" to "image")).code)
    // tap throws when no visible view shows the text, so a failed tap shows the video is not
    // listed.
    assertFalse("videos are not offered for images", runCatching { harness.tap("clip.mp4") }.isSuccess)
    harness.tap("beach.jpg")
    harness.tap("完成(1)")
    val beach = files(single).single()
    assertEquals(listOf("image/jpeg", "beach.jpg", 800, 600), listOf(beach["mimeType"], beach["fileName"], beach["width"], beach["height"]))
    assertTrue((beach["uri"] as String).endsWith("DCIM/Camera/beach.jpg"))

    val multiple = select(mapOf("mediaType" to "image", "maxCount" to 2))
    // With maxCount 2 the third tap adds nothing, so the files come back in tap order: cat, then
    // dog.
    listOf("cat.png", "dog.png", "beach.jpg").forEach(harness::tap)
    harness.tap("完成(2)")
    assertEquals(listOf("cat.png", "dog.png"), files(multiple).map { it["fileName"] })

    val exclusive = select(mapOf("mediaType" to "all", "maxCount" to 3, "mixedSelectionPolicy" to "exclusive"))
    assertFalse("no camera tile when images and videos exclude each other", runCatching { harness.tap("拍摄") }.isSuccess)
    // With the exclusive policy, once the video is picked the image tap adds nothing and the count
    // stays at 1.
    harness.tap("clip.mp4")
    harness.tap("cat.png")
    harness.tap("完成(1)")
    assertEquals(listOf("video/mp4"), files(exclusive).map { it["mimeType"] })

    val camera = select(mapOf("source" to "camera"))
    val picker = (harness.top as FragmentActivity).supportFragmentManager.fragments.last()
    var queuedGranted: Boolean? = null
    // A second request queued while the camera request is pending; RECORD_AUDIO is never granted,
    // so the queued caller gets false.
    PictureSelectorPermissionInterceptor.requestPermission(picker, arrayOf(RECORD_AUDIO)) { _, granted -> queuedGranted = granted }
    harness.grant(CAMERA)
    assertEquals("a queued caller is answered for its own permissions", false, queuedGranted)
    val shot = files(camera).single()
    // The camera shot comes back as a single 640×480 JPEG.
    assertEquals(listOf("image/jpeg", 640, 480), listOf(shot["mimeType"], shot["width"], shot["height"]))
  }

  @Test
  fun cancelDenialAndMissingActivity() {
    harness.grant(READ_MEDIA_IMAGES)
    val cancelled = select(mapOf("mediaType" to "image"))
    // Back cancels the picker, which resolves with no files and still reports the granted
    // permission.
    harness.back()
    assertEquals(mapOf("files" to emptyList<Any>(), "permissionState" to "granted"), (cancelled.value as ReadableMap).toHashMap())

    val camera = select(mapOf("source" to "camera"))
    // A refused camera permission rejects the call instead of resolving it.
    harness.grant(CAMERA, granted = false)
    assertEquals("MEDIA_PERMISSION_DENIED", camera.code)

    val video = select(mapOf("mediaType" to "video"))
    harness.grant(READ_MEDIA_VIDEO, granted = false)
    // A refused album resolves with no files rather than rejecting.
    assertEquals("a refused album on Android 14+ is a cancellation", emptyList<Any>(), files(video))

    // With no activity left, select rejects at once with MEDIA_PICKER_ACTIVITY_UNAVAILABLE.
    harness.top!!.finish()
    harness.settle()
    assertEquals("MEDIA_PICKER_ACTIVITY_UNAVAILABLE", select(emptyMap()).code)
  }

  @Test
  fun selectionLimits() {
    // From (9, 3, 2): "image" takes 3 for the first two counts and 0 for the third; "video" takes
    // 2 for all three; "all" takes 9 unless the policy is "exclusive", which gives 3 and sets the
    // flag; with (1, 0, -1) every count is 1.
    assertEquals(PictureSelectorSelectionLimits(3, 3, 0, false), resolvePictureSelectorSelectionLimits("image", 9, 3, 2, ""))
    assertEquals(PictureSelectorSelectionLimits(2, 2, 2, false), resolvePictureSelectorSelectionLimits("video", 9, 3, 2, ""))
    assertEquals(PictureSelectorSelectionLimits(9, 9, 2, false), resolvePictureSelectorSelectionLimits("all", 9, 3, 2, ""))
    assertEquals(PictureSelectorSelectionLimits(3, 3, 2, true), resolvePictureSelectorSelectionLimits("all", 9, 3, 2, "exclusive"))
    assertEquals(PictureSelectorSelectionLimits(1, 1, 1, false), resolvePictureSelectorSelectionLimits("all", 1, 0, -1, "mixed"))
  }

  @Test
  fun albumPermissionsOfEachAndroidVersion() {
    // SDK 32 asks for READ_EXTERNAL_STORAGE, SDK 33 for separate image and video permissions, and
    // SDK 34 adds READ_MEDIA_VISUAL_USER_SELECTED.
    assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), resolveAlbumPermissionsForSdk(32, "all"))
    assertArrayEquals(arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO), resolveAlbumPermissionsForSdk(33, "all"))
    assertArrayEquals(arrayOf(READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED), resolveAlbumPermissionsForSdk(34, "video"))

    val partial = arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VISUAL_USER_SELECTED)
    // On SDK 34 the user-selected permission alone is usable; on 33 it is not, but
    // READ_MEDIA_IMAGES is.
    assertTrue(hasUsablePictureSelectorPermissions(34, partial) { it == READ_MEDIA_VISUAL_USER_SELECTED })
    assertFalse(hasUsablePictureSelectorPermissions(33, partial) { it == READ_MEDIA_VISUAL_USER_SELECTED })
    assertTrue(hasUsablePictureSelectorPermissions(33, partial) { it == READ_MEDIA_IMAGES })
    assertFalse(hasUsablePictureSelectorPermissions(32, arrayOf(READ_EXTERNAL_STORAGE)) { false })

    // Missing album access counts as a cancellation only from SDK 34.
    assertFalse(shouldTreatMissingAlbumAccessAsCancellation(33))
    assertTrue(shouldTreatMissingAlbumAccessAsCancellation(34))
  }
}
