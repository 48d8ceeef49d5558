// Stand-in for React Native's application host classes. The JavaScript runtime (Hermes and the JNI
// bridge) cannot run on the JVM: ReactInstanceManager builds the native modules from the host's
// packages and lets a caller invoke their @ReactMethods as the JavaScript bridge does.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import androidx.fragment.app.FragmentActivity

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
    get() = null
}

interface ReactHost

abstract class ReactNativeHost protected constructor(private val application: Application) {
  private var instanceManager: ReactInstanceManager? = null

  protected abstract fun getPackages(): List<ReactPackage>

  protected open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean

  fun hasInstance(): Boolean = instanceManager != null

  val reactInstanceManager: ReactInstanceManager
    @Synchronized get() =
      instanceManager ?: ReactInstanceManager(application, getPackages()).also { instanceManager = it }
}

class ReactInstanceManager internal constructor(application: Application, packages: List<ReactPackage>) {
  /**
   * The context and every package's modules exist as soon as the manager is made, while in React
   * Native currentReactContext stays null until the context has been created in the background.
   */
  val currentReactContext = ReactApplicationContext(application)
  val nativeModules: Map<String, NativeModule> =
    packages.flatMap { it.createNativeModules(currentReactContext) }.associateBy { it.name }

  fun onHostResume(activity: Activity) = currentReactContext.onHostResume(activity)

  fun onHostPause() = currentReactContext.onHostPause()

  fun onHostDestroy(activity: Activity) = currentReactContext.onHostDestroy(activity)

  /**
   * Calls NativeModules.<module>.<method>(args…) as the bridge does: JavaScript numbers, strings,
   * booleans, null, maps and lists become the method's parameter types, a Promise parameter gets
   * [promise], and each Callback parameter adds the arguments of its call to [callbackCalls].
   * Returns whether the method takes a promise.
   */
  fun callFunction(
    module: String,
    method: String,
    args: List<Any?>,
    promise: Promise?,
    callbackCalls: MutableList<List<Any?>> = mutableListOf(),
  ): Boolean {
    val target = nativeModules[module] ?: throw IllegalArgumentException("no native module $module")
    val function = target.javaClass.methods.firstOrNull {
      it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
    } ?: throw IllegalArgumentException("no @ReactMethod $module.$method")
    val jsArgs = args.iterator()
    val values = function.parameterTypes.map { type ->
      when (type) {
        Promise::class.java -> promise
        Callback::class.java -> Callback { callbackArgs -> callbackCalls.add(callbackArgs.toList()) }
        else -> fromJs(if (jsArgs.hasNext()) jsArgs.next() else null, type)
      }
    }
    try {
      function.invoke(target, *values.toTypedArray())
      return Promise::class.java in function.parameterTypes
    } catch (error: java.lang.reflect.InvocationTargetException) {
      throw error.targetException
    }
  }

  private fun fromJs(value: Any?, type: Class<*>): Any? = when {
    value == null -> if (type.isPrimitive) throw IllegalArgumentException("null for $type") else null
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
    type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
    type == ReadableMap::class.java -> JavaOnlyMap.from(value as Map<*, *>)
    type == ReadableArray::class.java -> JavaOnlyArray.from(value as List<*>)
    else -> type.cast(value)
  }
}

/** Stand-in for React Native's activity: the host follows its lifecycle, and it asks for permissions. */
abstract class ReactActivity : FragmentActivity(), PermissionAwareActivity {
  private var permissionListener: PermissionListener? = null

  protected open fun getMainComponentName(): String? = null

  private val instanceManager: ReactInstanceManager
    get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

  override fun onCreate(savedInstanceState: Bundle?) {
    // The saved state is dropped here, while React Native's ReactActivity passes it on to its
    // superclass.
    super.onCreate(null)
    instanceManager
  }

  override fun onResume() {
    super.onResume()
    instanceManager.onHostResume(this)
  }

  override fun onPause() {
    instanceManager.onHostPause()
    super.onPause()
  }

  override fun onDestroy() {
    instanceManager.onHostDestroy(this)
    super.onDestroy()
  }

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  @Deprecated("Deprecated in Java")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The listener is told at once here, while React Native's delegate holds the result and tells
    // the listener on the next onResume.
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}
