/*
 * Starts the app under AppHarness and then replays a script, one JSON step per line, in which the
 * "step" field picks a harness action. After each step it prints only what changed: new intents to
 * other apps, the screen if it differs, calls that have settled, callbacks and new bridge events.
 * A step that throws is printed and the script goes on. Calls still pending carry over from step
 * to step, and all of them are waited on once more at the end.
 */
package com.prilalin.wanhelp

import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.PromiseImpl
import com.tencent.mm.opensdk.modelpay.PayResp
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start: the Application from the manifest and MainActivity resumed, then the steps of
 * a file (-Dsteps=…, one JSON object a line) played as the JavaScript side, the person and the phone.
 * Left out of the test run; README.md shows how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    // Setting -Dlogcat sends the Android log to standard output.
    if (System.getProperty("logcat") != null) ShadowLog.stream = System.out
    val harness = AppHarness()
    harness.start()
    println("started ${harness.app.javaClass.simpleName}, ${harness.top?.javaClass?.simpleName} resumed")
    harness.bridge.nativeModules.forEach { (name, module) ->
      (module as? BaseJavaModule)?.constants?.let { println("constants $name ${toJson(it)}") }
    }
    // Calls not yet reported, each with a readable label; a call is removed once its result is
    // printed.
    val calls = mutableListOf<Pair<String, PromiseImpl>>()
    val callbacks = mutableListOf<List<Any?>>()
    // The counts of events and sent intents already printed, so each step prints only the ones
    // after them.
    var eventsShown = 0
    var appsShown = 0
    var screen = screenOf(harness)
    // Blank lines in the steps file are skipped.
    File(System.getProperty("steps", "examples/start.jsonl")).readLines().filter { it.isNotBlank() }.forEach { line ->
      val step = JSONObject(line)
      println("> $line")
      try {
        when (val kind = step.getString("step")) {
          "call" -> {
            @Suppress("UNCHECKED_CAST")
            val args = fromJson(step.optJSONArray("args") ?: JSONArray()) as List<Any?>
            val label = "${step.getString("module")}.${step.getString("method")}(${args.joinToString { toJson(it) }})"
            // A call still pending after the default wait stays in calls and is reported after a
            // later step.
            calls.add(label to harness.call(step.getString("module"), step.getString("method"), *args.toTypedArray(), callbacks = callbacks))
          }
          "tap" -> if (step.has("image")) harness.tapImage(step.getString("image")) else harness.tap(step.getString("text"))
          "back" -> harness.back()
          "grant" -> harness.grant(step.getString("permission"), step.optBoolean("granted", true))
          "install" -> harness.install(step.getString("package"), step.optString("scheme").ifEmpty { null })
          "location" -> harness.location(step.getDouble("latitude"), step.getDouble("longitude"))
          "sim" -> harness.sim(step.getString("operator"), step.getString("number"))
          "media" -> harness.media(step.getString("path"), step.optInt("width"), step.optInt("height"))
          "push" -> harness.push(step.getString("ext"))
          "wechat" -> if (step.optString("type") == "pay") {
            harness.wechatReply(PayResp().apply { errCode = step.optInt("errCode") })
          } else {
            // A missing errCode gives 0, and an empty state becomes null, so the reply carries the
            // state from WeChat's last request.
            harness.wechatAuthReply(step.optInt("errCode"), step.optString("state").ifEmpty { null })
            // The app trades the code for a token over the network.
            harness.settle(NETWORK_WAIT_MS) { calls.all { it.second.settled } }
          }
          "wait" -> harness.advance(step.getLong("ms"))
          else -> println("  unknown step $kind")
        }
      } catch (error: Throwable) {
        // Catching Throwable also catches failed lookups such as a tap on missing text, so one bad
        // step does not end the run.
        println("  failed: $error")
      }
      harness.sentToOtherApps.drop(appsShown).forEach { println("  sent to ${it.component?.packageName}: ${it.action ?: ""} ${it.dataString ?: ""}".trimEnd()) }
      appsShown = harness.sentToOtherApps.size
      screenOf(harness).takeIf { it != screen }?.let { println("  screen: $it") ; screen = it }
      // removeAll both prints and drops each settled call, so every result is printed exactly
      // once.
      calls.removeAll { (label, promise) -> promise.settled.also { if (it) println("  $label -> ${describe(promise)}") } }
      callbacks.forEach { println("  callback ${toJson(it)}") }
      callbacks.clear()
      harness.events.drop(eventsShown).forEach { println("  event ${it.first} ${toJson(it.second)}") }
      eventsShown = harness.events.size
    }
    // After the last step, waits up to NETWORK_WAIT_MS for calls still open, then prints all of
    // them, settled or "pending".
    harness.settle(NETWORK_WAIT_MS) { calls.all { it.second.settled } }
    calls.forEach { (label, promise) -> println("  $label -> ${describe(promise)}") }
  }

  private companion object {
    const val NETWORK_WAIT_MS = 5000L
  }

  private fun screenOf(harness: AppHarness): String {
    val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    // Shows the package of another app in front if there is one, or else the top activity's simple
    // name, plus " with a dialog" while one is showing.
    return harness.appInFront ?: (harness.top?.javaClass?.simpleName + if (dialog != null) " with a dialog" else "")
  }
}
