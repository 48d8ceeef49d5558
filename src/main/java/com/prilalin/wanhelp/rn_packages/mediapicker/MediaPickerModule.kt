/*
 * Opens the PictureSelector picker from JS for the gallery or the camera, and resolves the JS
 * promise with each chosen file's uri, type, name, size, dimensions and duration. select claims
 * the module-wide busy flag and reads the options. On the gallery path it first secures album
 * permission through ensureAlbumPermission, which may show the system dialog and wait for the
 * activity to resume before openPictureSelector runs. Results, cancellation, denial and thrown
 * errors all end in resolveOnce or rejectOnce, which settle the promise once and free the busy
 * flag.
 */
package com.prilalin.wanhelp.rn_packages.mediapicker

import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnPermissionDeniedListener
import com.luck.picture.lib.interfaces.OnResultCallbackListener

import java.util.concurrent.atomic.AtomicBoolean

class MediaPickerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  private companion object {
    const val LOG_TAG = "NativeMediaPicker"
    const val MEDIA_PERMISSION_REQUEST_CODE = 7241
  }

  override fun getName(): String = "NativeMediaPickerModule"

  /**
   * Set by select and cleared only in resolveOnce and rejectOnce, so every way a request ends must
   * pass through one of them or later calls fail as busy.
   */
  private val requestActive = AtomicBoolean(false)

  @ReactMethod
  fun select(options: ReadableMap, promise: Promise) {
    // A concurrent call is rejected directly, not through rejectOnce, so the running request keeps
    // the flag.
    if (!requestActive.compareAndSet(false, true)) {
      promise.reject("MEDIA_PICKER_BUSY", "已有媒体选择器正在运行")
      return
    }

    // Per-call guard: several callbacks and the catch in openPictureSelector may try to settle
    // this promise, and only the first one counts.
    val done = AtomicBoolean(false)
    // A missing activity, or one that is not a FragmentActivity, ends the call here; rejectOnce
    // also frees the busy flag claimed above.
    val activity = currentActivity as? FragmentActivity
    if (activity == null) {
      rejectOnce(done, promise, "MEDIA_PICKER_ACTIVITY_UNAVAILABLE", "当前页面无法打开媒体选择器")
      return
    }

    // A missing, null or blank mediaType means image, and any source other than camera takes the
    // gallery path.
    val mediaType = options.getStringOrDefault("mediaType", "image")
    val source = options.getStringOrDefault("source", "album")
    // Counts below one become one, so 0 gives 1; the per-type caps default to this value when
    // absent.
    val maxCount = options.getIntOrDefault("maxCount", 1).coerceAtLeast(1)
    val selectionLimits = resolvePictureSelectorSelectionLimits(
      mediaType = mediaType,
      maxCount = maxCount,
      maxImageCount = options.getIntOrDefault("maxImageCount", maxCount),
      maxVideoCount = options.getIntOrDefault("maxVideoCount", maxCount),
      mixedSelectionPolicy = options.getStringOrDefault("mixedSelectionPolicy", "")
    )
    val selectMimeType = when (mediaType) {
      "video" -> SelectMimeType.ofVideo()
      "all" -> SelectMimeType.ofAll()
      else -> SelectMimeType.ofImage()
    }

    val resultCallback = object : OnResultCallbackListener<LocalMedia> {
      override fun onResult(result: ArrayList<LocalMedia>?) {
        val files = Arguments.createArray()
        result?.forEach { media ->
          val file = Arguments.createMap()
          file.putString("uri", media.availablePath)
          file.putString("mimeType", media.mimeType)
          file.putString("fileName", media.fileName)
          // The bridge map has no long setter, so size and duration go out as doubles.
          file.putDouble("size", media.size.toDouble())
          file.putInt("width", media.width)
          file.putInt("height", media.height)
          file.putDouble("duration", media.duration.toDouble())
          files.pushMap(file)
        }
        val payload = Arguments.createMap()
        payload.putArray("files", files)
        resolveOnce(done, promise, payload)
      }

      override fun onCancel() {
        // Cancel resolves rather than rejects, and adds permissionState so JS can tell limited
        // media access apart from a plain cancel.
        resolveEmptySelection(done, promise, resolveMediaPermissionState(mediaType))
      }
    }
    // Runs when the picker's own permission request is denied: it calls
    // PictureSelectorGlideEngine.trimMemory, rejects the promise, then passes false back through
    // the library's callback.
    val permissionDeniedListener = OnPermissionDeniedListener { _, _, _, call ->
      PictureSelectorGlideEngine.trimMemory(reactApplicationContext)
      rejectOnce(done, promise, "MEDIA_PERMISSION_DENIED", "媒体访问权限被拒绝")
      call.onCall(false)
    }

    // Only the gallery path pre-checks album permission; the camera path relies on the interceptor
    // set on the picker.
    if (source != "camera") {
      ensureAlbumPermission(activity, mediaType, {
        openPictureSelector(
          source,
          activity,
          selectMimeType,
          permissionDeniedListener,
          resultCallback,
          selectionLimits,
          done,
          promise
        )
      }, {
        // 权限被视为取消时返回空的选择结果。
        resolveEmptySelection(done, promise)
      }) {
        // Trailing lambda: the onDenied outcome of ensureAlbumPermission.
        rejectOnce(done, promise, "MEDIA_PERMISSION_DENIED", "媒体访问权限被拒绝")
      }
    } else {
      openPictureSelector(
        source,
        activity,
        selectMimeType,
        permissionDeniedListener,
        resultCallback,
        selectionLimits,
        done,
        promise
      )
    }
  }

  /**
   * The busy flag is cleared before resolving, so a follow-up select from JS is not refused as
   * busy.
   */
  private fun resolveOnce(done: AtomicBoolean, promise: Promise, payload: WritableMap) {
    if (done.compareAndSet(false, true)) {
      requestActive.set(false)
      promise.resolve(payload)
    }
  }

  private fun rejectOnce(
    done: AtomicBoolean,
    promise: Promise,
    code: String,
    message: String,
    error: Throwable? = null
  ) {
    if (done.compareAndSet(false, true)) {
      requestActive.set(false)
      if (error == null) {
        promise.reject(code, message)
      } else {
        promise.reject(code, message, error)
      }
    }
  }

  /**
   * permissionState is added only when given: picker cancel passes it, while the permission-cancel
   * path does not.
   */
  private fun resolveEmptySelection(
    done: AtomicBoolean,
    promise: Promise,
    permissionState: String? = null
  ) {
    val payload = Arguments.createMap()
    payload.putArray("files", Arguments.createArray())
    if (permissionState != null) {
      payload.putString("permissionState", permissionState)
    }
    resolveOnce(done, promise, payload)
  }

  private fun openPictureSelector(
    source: String,
    activity: FragmentActivity,
    selectMimeType: Int,
    permissionDeniedListener: OnPermissionDeniedListener,
    resultCallback: OnResultCallbackListener<LocalMedia>,
    selectionLimits: PictureSelectorSelectionLimits,
    done: AtomicBoolean,
    promise: Promise
  ) {
    // Covers only the synchronous builder calls; later outcomes arrive through the result and
    // denial listeners.
    try {
      if (source == "camera") {
        PictureSelector.create(activity)
          .openCamera(selectMimeType)
          .setPermissionsInterceptListener(PictureSelectorPermissionInterceptor)
          .setPermissionDeniedListener(permissionDeniedListener)
          .forResult(resultCallback)
      } else {
        // Single mode is used only when the overall limit is exactly one. exclusiveMixed turns off
        // mixed image-and-video selection and the in-grid camera entry, and turns on the
        // max-select mask.
        PictureSelector.create(activity)
          .openGallery(selectMimeType)
          .setImageEngine(PictureSelectorGlideEngine)
          .setSelectorUIStyle(createPictureSelectorActionStyle())
          .setAttachViewLifecycle(PictureSelectorInsetsLifecycle)
          .setPermissionsInterceptListener(PictureSelectorPermissionInterceptor)
          .setPermissionDeniedListener(permissionDeniedListener)
          .setSelectionMode(if (selectionLimits.totalSelectionLimit == 1) SelectModeConfig.SINGLE else SelectModeConfig.MULTIPLE)
          .setMaxSelectNum(selectionLimits.maxSelectCount)
          .setMaxVideoSelectNum(selectionLimits.maxVideoSelectCount)
          .isWithSelectVideoImage(!selectionLimits.exclusiveMixed)
          .isMaxSelectEnabledMask(selectionLimits.exclusiveMixed)
          .isPreviewImage(true)
          .isPreviewVideo(true)
          .isDisplayCamera(!selectionLimits.exclusiveMixed)
          .forResult(resultCallback)
      }
    } catch (error: Throwable) {
      PictureSelectorGlideEngine.trimMemory(reactApplicationContext)
      // 打开选择器时同步抛错也要 reject，避免 JS 侧一直等待结果。
      rejectOnce(
        done,
        promise,
        "MEDIA_PICKER_INTERNAL_ERROR",
        error.message ?: "媒体选择器运行失败",
        error
      )
    }
  }

  /**
   * Ends in onGranted, onCancelled or onDenied. onGranted runs synchronously when access is
   * already usable; otherwise the outcome waits for the dialog result and for the activity's
   * return to the foreground.
   */
  private fun ensureAlbumPermission(
    activity: FragmentActivity,
    mediaType: String,
    onGranted: () -> Unit,
    onCancelled: () -> Unit,
    onDenied: () -> Unit
  ) {
    val permissions = resolveAlbumPermissions(mediaType)
    if (PictureSelectorPermissionInterceptor.hasUsablePermissions(activity, permissions)) {
      onGranted()
      return
    }

    // Without a PermissionAwareActivity the system result cannot be routed back, so this counts as
    // denial.
    val permissionAwareActivity = activity as? PermissionAwareActivity
    if (permissionAwareActivity == null) {
      onDenied()
      return
    }

    permissionAwareActivity.requestPermissions(
      permissions,
      MEDIA_PERMISSION_REQUEST_CODE
    ) { requestCode, responsePermissions, grantResults ->
      if (requestCode != MEDIA_PERMISSION_REQUEST_CODE) {
        // Results for other request codes are not ours; returning false keeps this listener
        // registered.
        return@requestPermissions false
      }

      // Read from the callback arrays by permission name; a missing entry or a short grantResults
      // array counts as not granted.
      val callbackUsable = hasUsablePictureSelectorPermissions(Build.VERSION.SDK_INT, permissions) { permission ->
        val index = responsePermissions.indexOf(permission)
        index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
      }

      Log.i(
        LOG_TAG,
        "media permission callback permissions=${responsePermissions.contentToString()}, results=${grantResults.contentToString()}, usable=$callbackUsable"
      )

      // Waits for the activity to resume after the dialog; if the activity is destroyed first, the
      // request ends through onCancelled.
      runWhenActivityResumed(activity, onCancelled) {
        val systemUsable = PictureSelectorPermissionInterceptor.hasUsablePermissions(activity, permissions)
        Log.i(LOG_TAG, "media permission resumed systemUsable=$systemUsable callbackUsable=$callbackUsable")

        // Either check suffices: a denial reported in the callback is overridden when the fresh
        // system check passes after resuming.
        if (systemUsable || callbackUsable) {
          onGranted()
        } else if (shouldTreatMissingAlbumAccessAsCancellation(Build.VERSION.SDK_INT)) {
          // 回到前台后权限仍不可用时，按系统版本决定视为取消还是拒绝。
          onCancelled()
        } else {
          onDenied()
        }
      }
      true
    }
  }

  private fun runWhenActivityResumed(activity: FragmentActivity, onDestroyed: () -> Unit, action: () -> Unit) {
    // Posting to the main thread keeps the state check and addObserver on the thread androidx
    // Lifecycle requires.
    Handler(Looper.getMainLooper()).post {
      if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        action()
        return@post
      }

      // Lets the observer remove itself. It is assigned before addObserver, which can replay
      // earlier lifecycle events synchronously.
      var removeObserver: (() -> Unit)? = null
      val observer = LifecycleEventObserver { _, event ->
        // An activity destroyed before it resumes never will, so the request ends as cancelled.
        if (event == Lifecycle.Event.ON_DESTROY) {
          removeObserver?.invoke()
          onDestroyed()
        }
        if (event != Lifecycle.Event.ON_RESUME) {
          return@LifecycleEventObserver
        }
        removeObserver?.invoke()
        action()
      }
      removeObserver = { activity.lifecycle.removeObserver(observer) }
      activity.lifecycle.addObserver(observer)
    }
  }

  private fun resolveAlbumPermissions(mediaType: String): Array<String> {
    return resolveAlbumPermissionsForSdk(Build.VERSION.SDK_INT, mediaType)
  }

  /**
   * Below API 34 this is always granted. From API 34 on, limited means only user-selected items
   * are readable: with mediaType all, READ_MEDIA_VISUAL_USER_SELECTED and images granted but video
   * not, the result is limited.
   */
  internal fun resolveMediaPermissionState(mediaType: String): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return "granted"
    }

    val hasVisualUserSelected =
      ContextCompat.checkSelfPermission(
        reactApplicationContext,
        android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
      ) == PackageManager.PERMISSION_GRANTED
    val requiredPermissions = when (mediaType) {
      "video" -> listOf(android.Manifest.permission.READ_MEDIA_VIDEO)
      "all" -> listOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
      else -> listOf(android.Manifest.permission.READ_MEDIA_IMAGES)
    }
    val hasRequiredMediaPermission = requiredPermissions.all { permission ->
      ContextCompat.checkSelfPermission(
        reactApplicationContext,
        permission
      ) == PackageManager.PERMISSION_GRANTED
    }

    return if (hasVisualUserSelected && !hasRequiredMediaPermission) "limited" else "granted"
  }

  private fun ReadableMap.getStringOrDefault(key: String, fallback: String): String {
    return if (hasKey(key) && !isNull(key)) {
      // Trimming makes an all-space value empty, so it falls back too.
      getString(key)?.trim().orEmpty().ifEmpty { fallback }
    } else {
      fallback
    }
  }

  private fun ReadableMap.getIntOrDefault(key: String, fallback: Int): Int {
    // JS numbers arrive as doubles and are truncated, so 2.9 becomes 2.
    return if (hasKey(key) && !isNull(key)) getDouble(key).toInt() else fallback
  }
}
