// Stand-in for React Native's bridge context and data classes. Events emitted through a JavaScript
// module (such as RCTDeviceEventEmitter) are recorded, as the JavaScript side would receive them.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private var resumed = false

  /** Each event that native code emitted to JavaScript, as (name, data). */
  val emittedEvents: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

  var currentActivity: Activity? = null
    private set

  /** The native side lives as long as this context: there is no JavaScript runtime to lose. */
  fun hasActiveCatalystInstance(): Boolean = true

  fun addLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.add(listener)
    if (resumed) {
      runOnUiQueueThread { if (resumed && listener in lifecycleEventListeners) listener.onHostResume() }
    }
  }

  fun removeLifecycleEventListener(listener: LifecycleEventListener) {
    lifecycleEventListeners.remove(listener)
  }

  internal fun onHostResume(activity: Activity) {
    currentActivity = activity
    resumed = true
    lifecycleEventListeners.forEach { it.onHostResume() }
  }

  internal fun onHostPause() {
    resumed = false
    lifecycleEventListeners.forEach { it.onHostPause() }
  }

  internal fun onHostDestroy(activity: Activity) {
    if (currentActivity !== activity) return
    lifecycleEventListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  /** Runs at once on the main thread, else posts to the main looper. */
  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
    // Only calls named emit are recorded and every call returns null, while in React Native each
    // call on a JavaScript module is sent to JavaScript.
    return Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
      if (method.name == "emit") emittedEvents.add((args[0] as String) to args.getOrNull(1))
      null
    } as T
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context)

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

/** A promise whose outcome can be read, as JavaScript sees it settle. */
class PromiseImpl : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) {
    if (settled) return
    this.value = value
    settled = true
  }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  /**
   * The throwable is kept only for its message, while React Native's promise also passes its stack
   * to JavaScript.
   */
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    if (settled) return
    this.code = code
    this.message = message ?: throwable?.message
    settled = true
  }
}

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getInt(name: String): Int
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun getArray(name: String): ReadableArray?
  fun getType(name: String): ReadableType
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
  fun putArray(key: String, value: ReadableArray?)
}

interface ReadableArray {
  fun size(): Int
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushNull()
  fun pushBoolean(value: Boolean)
  fun pushDouble(value: Double)
  fun pushInt(value: Int)
  fun pushString(value: String?)
  fun pushMap(value: ReadableMap?)
  fun pushArray(value: ReadableArray?)
}

private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  else -> ReadableType.Array
}

private fun toPlain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

/** A map held in Java, as JavaScript objects cross the bridge. */
class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getInt(name: String) = (values[name] as Number).toInt()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun getArray(name: String) = values[name] as ReadableArray?
  override fun getType(name: String) = typeOf(values[name])
  override fun toHashMap() = HashMap(values.mapValues { toPlain(it.value) })
  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  override fun putArray(key: String, value: ReadableArray?) { values[key] = value }
  override fun toString() = values.toString()

  companion object {
    fun from(map: Map<*, *>): JavaOnlyMap = JavaOnlyMap().also { result ->
      map.forEach { (key, value) -> result.values[key as String] = fromPlain(value) }
    }
  }
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun toArrayList() = ArrayList(values.map { toPlain(it) })
  override fun pushNull() { values.add(null) }
  override fun pushBoolean(value: Boolean) { values.add(value) }
  override fun pushDouble(value: Double) { values.add(value) }
  override fun pushInt(value: Int) { values.add(value) }
  override fun pushString(value: String?) { values.add(value) }
  override fun pushMap(value: ReadableMap?) { values.add(value) }
  override fun pushArray(value: ReadableArray?) { values.add(value) }
  override fun toString() = values.toString()

  companion object {
    fun from(list: List<*>): JavaOnlyArray = JavaOnlyArray().also { result -> list.forEach { result.values.add(fromPlain(it)) } }
  }
}

private fun fromPlain(value: Any?): Any? = when (value) {
  is Map<*, *> -> JavaOnlyMap.from(value)
  is List<*> -> JavaOnlyArray.from(value)
  else -> value
}

object Arguments {
  /**
   * Maps and arrays made here are held in Java as JavaOnlyMap and JavaOnlyArray, while React
   * Native's Arguments makes native-backed WritableNativeMap and WritableNativeArray.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
