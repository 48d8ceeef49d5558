package com.prilalin.wanhelp

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.database.Cursor
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.signin.WechatSignInServer
import com.tencent.qcloud.tim.push.TIMPushManager
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

const val WECHAT = "com.tencent.mm"
const val RETURNED = "returned"
const val PUSH_PLUGIN_WAIT_MS = 600L

/**
 * Plays the phone, the person and the JavaScript side around the app under Robolectric, for the
 * tests and the start: activities that the app starts are created and stacked, intents to other
 * apps bring those apps to the front, and each call settles as the bridge would let it.
 */
class AppHarness {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val bridge: ReactInstanceManager get() = app.reactNativeHost.reactInstanceManager
  val events get() = bridge.currentReactContext.emittedEvents
  private val activities = mutableListOf<ActivityController<out Activity>>()
  private val answeredRequests = mutableSetOf<Any>()

  /** The package of another app in front of this one, if any. */
  var appInFront: String? = null
    private set

  /** Every activity intent that the app (or another app) started. */
  val started = mutableListOf<Intent>()

  /** Every intent that went to another app. */
  val sentToOtherApps get() = started.filter { (it.component?.packageName ?: it.`package`) != app.packageName }

  val top: Activity? get() = activities.lastOrNull()?.get()
  private val permissionController = app.packageManager.permissionControllerPackageName

  init {
    shadowOf(app).checkActivities(true)
    // The system's permission dialog, which a permission request starts.
    val dialog = ComponentName(permissionController, "$permissionController.GrantPermissionsActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(dialog)
    shadowOf(app.packageManager).addIntentFilterForActivity(dialog, IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    WechatSignInServer.start()
  }

  fun start(): MainActivity {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    activities.add(Robolectric.buildActivity(MainActivity::class.java, launch).setup())
    settle()
    return top as MainActivity
  }

  /**
   * NativeModules.<module>.<method>(args…), waiting up to [waitMs] for its promise to settle; a
   * method without one is done when it returns (its promise then resolves to "returned").
   */
  fun call(
    module: String,
    method: String,
    vararg args: Any?,
    waitMs: Long = 3000,
    callbacks: MutableList<List<Any?>> = mutableListOf(),
  ): PromiseImpl {
    val promise = PromiseImpl()
    if (!bridge.callFunction(module, method, args.toList(), promise, callbacks)) promise.resolve(RETURNED)
    settle(waitMs) { promise.settled }
    return promise
  }

  /** Runs the main looper and background work until [done], or for up to [waitMs]. */
  fun settle(waitMs: Long = 0, done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + waitMs
    while (true) {
      repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        pumpActivities()
      }
      if (done() || System.currentTimeMillis() >= deadline) return
      Thread.sleep(20)
    }
  }

  /** Lets [ms] of the phone's clock pass. */
  fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    settle()
  }

  private fun pumpActivities() {
    while (true) launch(shadowOf(app).nextStartedActivity ?: break)
    val finished = activities.filter { it.get().isFinishing }
    if (finished.isEmpty()) return
    val wasTop = top
    finished.forEach { controller ->
      activities.remove(controller)
      if (controller.get() === wasTop && appInFront == null) controller.pause()
      controller.stop().destroy()
    }
    if (top !== wasTop && appInFront == null) activities.lastOrNull()?.restart()?.resume()
  }

  private fun launch(intent: Intent) {
    val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let {
      ComponentName(it.packageName, it.name)
    } ?: return
    started.add(intent.setComponent(component))
    if (component.packageName != app.packageName) {
      if (appInFront == null) activities.lastOrNull()?.pause()?.stop()
      appInFront = component.packageName
      return
    }
    val existing = activities.firstOrNull { it.get().javaClass.name == component.className }
    if (existing != null && component.className == MainActivity::class.java.name) {
      existing.newIntent(intent)
      bringBack()
      return
    }
    if (appInFront == null) activities.lastOrNull()?.pause()?.stop()
    appInFront = null
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(component.className) as Class<Activity>
    activities.add(Robolectric.buildActivity(type, intent).setup())
  }

  private fun bringBack() {
    if (appInFront == null) return
    appInFront = null
    activities.lastOrNull()?.restart()?.resume()
  }

  /** The person taps the view that shows [text], in the top dialog or activity. */
  fun tap(text: String) = tap(text) { it is TextView && it.text.toString() == text }

  /** The person taps the image of the drawable named [drawable] (an image button without text). */
  fun tapImage(drawable: String) {
    val resId = R.drawable::class.java.getField(drawable).getInt(null)
    tap(drawable) { it is ImageView && it.drawable != null && shadowOf(it.drawable).createdFromResId == resId }
  }

  /** Whether the top dialog or activity shows [text]. */
  fun shows(text: String) = onScreen { it is TextView && it.text.toString() == text } != null

  private fun onScreen(shows: (View) -> Boolean) = listOfNotNull(
    ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView,
    top?.window?.decorView,
  ).firstNotNullOfOrNull { find(it, shows) }

  private fun tap(label: String, shows: (View) -> Boolean) {
    val view = onScreen(shows) ?: error("nothing shows \"$label\"")
    generateSequence(view) { it.parent as? View }.first { it.isClickable }.performClick()
    settle()
  }

  private fun find(view: View, shows: (View) -> Boolean): View? = when {
    view.visibility != View.VISIBLE -> null
    shows(view) -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), shows) }
    else -> null
  }

  /** The back key: it leaves another app in front, or goes to the top dialog or activity. */
  fun back() {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    when {
      appInFront != null -> bringBack()
      dialog != null -> dialog.onBackPressed()
      else -> @Suppress("DEPRECATION") top?.onBackPressed()
    }
    settle()
  }

  /** The person grants (or refuses) [permission], answering the request the app waits on. */
  fun grant(permission: String, granted: Boolean = true) {
    if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
    for (activity in activities.map { it.get() }) {
      val request = shadowOf(activity).lastRequestedPermission ?: continue
      if (!answeredRequests.add(request)) continue
      val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
      // The system's dialog answers through the activity's own dispatch, which also ends the request.
      Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }
        .invoke(activity, request.requestCode, Intent()
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
          .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }
    if (appInFront == permissionController) bringBack()
    settle()
  }

  /** Another app is on the phone: it takes shared text, and links of [scheme] if given. */
  fun install(packageName: String, scheme: String? = null) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
      this.packageName = packageName
      applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
      if (packageName == WECHAT) {
        // WeChat is signed with the key that the WeChat SDK checks for.
        val key = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature(key.get(null) as String))
      }
    })
    val main = ComponentName(packageName, "$packageName.MainActivity")
    packages.addActivityIfNotPresent(main)
    packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_SEND).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addDataType("text/plain")
    })
    if (scheme != null) {
      packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme(scheme)
      })
    }
    if (packageName == WECHAT) {
      packages.addActivityIfNotPresent(ComponentName(WECHAT, MMessageActV2.MM_MSG_ENTRY_CLASS_NAME))
      Robolectric.setupContentProvider(WechatProvider::class.java, "com.tencent.mm.sdk.comm.provider")
    }
  }

  /** WeChat answers the last authorization request it got, with a code from its sign-in server. */
  fun wechatAuthReply(errCode: Int = BaseResp.ErrCode.ERR_OK, state: String? = null) {
    val request = sentToOtherApps.last { it.component?.className == MMessageActV2.MM_MSG_ENTRY_CLASS_NAME }
    val sent = SendAuth.Req(request.extras!!)
    val appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid").orEmpty()
    wechatReply(SendAuth.Resp().apply {
      this.errCode = errCode
      this.state = state ?: sent.state
      code = if (errCode == BaseResp.ErrCode.ERR_OK) WechatSignInServer.issueCode(appId) else null
    })
  }

  /** WeChat sends [response] to this app's WXEntryActivity, as WeChat sends it. */
  fun wechatReply(response: BaseResp) {
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = WECHAT
    }
    MMessageActV2.send(wechat, MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      content = "weixin://sendresp"
      bundle = Bundle().also(response::toBundle).apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
    })
    settle()
  }

  /** The phone's location fix. */
  fun location(latitude: Double, longitude: Double) {
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude
      this.longitude = longitude
      accuracy = 5f
      time = System.currentTimeMillis()
    })
    settle()
  }

  /** The phone's SIM: its operator (MCC+MNC) and line number. */
  fun sim(operator: String, number: String) {
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    telephony.setSimOperator(operator)
    telephony.setLine1Number(number)
  }

  /** The person taps a push notification that carries [ext]; the push plugin is told within 0.6 s. */
  fun push(ext: String) {
    TIMPushManager.getInstance().clickNotification(ext)
    settle(PUSH_PLUGIN_WAIT_MS) { false }
  }

  /** A picture (png or jpg, of the given size) or a video file in the phone's shared storage. */
  fun media(path: String, width: Int = 0, height: Int = 0): File {
    val file = File(Environment.getExternalStoragePublicDirectory(path.substringBefore('/')), path.substringAfter('/'))
    file.parentFile!!.mkdirs()
    if (width > 0) {
      ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), if (file.extension == "png") "png" else "jpg", file)
    } else {
      file.writeBytes(ByteArray(2048))
    }
    return file
  }

  /** WeChat's provider for mini-program launches: it takes each request it is given. */
  class WechatProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
      requests.add(uri to selectionArgs.orEmpty().toList())
      return null
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
      val requests = mutableListOf<Pair<Uri, List<String>>>()
    }
  }
}

/** A bridge value as JSON text. */
fun toJson(value: Any?): String = JSONObject.wrap(plain(value))?.toString() ?: "null"

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

/** A JSON value as the JavaScript side passes it: maps, lists, numbers, strings, booleans, null. */
fun fromJson(value: Any?): Any? = when (value) {
  is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
  is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
  JSONObject.NULL -> null
  else -> value
}

/** How a settled promise reads: its resolved value, or its rejection code and message. */
fun describe(promise: PromiseImpl): String = when {
  !promise.settled -> "pending"
  promise.code != null -> "rejected ${promise.code}: ${promise.message}"
  promise.value == RETURNED -> RETURNED
  else -> "resolved ${toJson(promise.value)}"
}

