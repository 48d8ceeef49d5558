/*
 * Drives AMapModule over the bridge through AppHarness. harness.call returns the call's
 * PromiseImpl, grant gives a permission, location sets a fix, and advance moves time forward in
 * milliseconds. Each test except the first starts with consentAndPermission, because the first
 * test shows the module refusing to work without the privacy consent and the fine-location
 * permission.
 */
package com.prilalin.wanhelp

import android.Manifest
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AMapModuleTest {
  /**
   * JUnit builds a new instance for each test, so every test starts with a fresh harness.
   */
  private val harness = AppHarness().apply { start() }
  private val peoplesSquare = mapOf("latitude" to 31.2318, "longitude" to 121.4727)

  private fun consentAndPermission() {
    harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk")
    harness.grant(Manifest.permission.ACCESS_FINE_LOCATION)
  }

  /**
   * The search result is a map with a "pois" list; the cast is unchecked because toHashMap gives
   * untyped values.
   */
  private fun pois(promise: PromiseImpl): List<Map<*, *>> {
    @Suppress("UNCHECKED_CAST")
    return (promise.value as ReadableMap).toHashMap()["pois"] as List<Map<*, *>>
  }

  @Test
  fun currentPositionIsSharedByItsCallersAndNeedsConsentAndPermission() {
    // Consent is checked before permission: with neither granted the code is
    // privacy_consent_required, and after consent it is location_permission_denied.
    assertEquals("privacy_consent_required", harness.call("AMapModule", "getCurrentPosition", null).code)
    harness.call("AppRuntimeModule", "startPostPrivacyConsentSdk")
    assertEquals("location_permission_denied", harness.call("AMapModule", "getCurrentPosition", null).code)
    harness.grant(Manifest.permission.ACCESS_FINE_LOCATION)

    // With waitMs = 0 both calls stay pending together. The single fix below settles both with
    // equal maps, even though the second asks for withReGeocode false.
    val first = harness.call("AMapModule", "getCurrentPosition", null, waitMs = 0)
    val second = harness.call("AMapModule", "getCurrentPosition", mapOf("withReGeocode" to false), waitMs = 0)
    assertFalse(first.settled || second.settled)
    harness.location(31.2318, 121.4727)

    val fix = first.value as ReadableMap
    assertEquals(31.2318, fix.getDouble("latitude"), 1e-9)
    assertEquals("人民广场", fix.getString("poiName"))
    assertEquals("上海市黄浦区人民大道200号", fix.getString("address"))
    assertEquals(fix.toHashMap(), (second.value as ReadableMap).toHashMap())
  }

  @Test
  fun currentPositionIsRetriedOnceAfterItsTimeoutWhenAskedAndEndsWhenStopped() {
    consentAndPermission()
    // With retryAfterPermission, the first 10 000 ms timeout starts one retry, so the call fails
    // only after 20 000 ms. Without it, one 10 000 ms wait ends in location_timeout.
    val promise = harness.call("AMapModule", "getCurrentPosition", mapOf("retryAfterPermission" to true), waitMs = 0)
    harness.advance(10_000)
    assertFalse("retried after the first timeout", promise.settled)
    harness.advance(10_000)
    assertEquals("location_timeout", promise.code)

    val once = harness.call("AMapModule", "getCurrentPosition", null, waitMs = 0)
    harness.advance(10_000)
    assertEquals("location_timeout", once.code)

    val stopped = harness.call("AMapModule", "getCurrentPosition", null, waitMs = 0)
    // stopLocation rejects a pending one-shot call with location_stopped.
    harness.call("AMapModule", "stopLocation")
    assertEquals("location_stopped", stopped.code)
  }

  @Test
  fun continuousLocationSendsUpdatesUntilStopped() {
    consentAndPermission()
    // The fix is set before startLocation so that updates have a position to report.
    harness.location(31.2318, 121.4727)
    assertEquals(true, harness.call("AMapModule", "startLocation", null).value)
    // After 5 000 ms the session has sent two AMapLocationUpdate events. The counts below rely on
    // this rate: four events after 10 000 ms more.
    harness.advance(5_000)
    val updates = harness.events.filter { it.first == "AMapLocationUpdate" }
    assertEquals(2, updates.size)
    assertEquals("人民广场", (updates.last().second as ReadableMap).getString("poiName"))

    // A one-shot call during a session resolves with the session's next fix and does not end the
    // session.
    val joined = harness.call("AMapModule", "getCurrentPosition", null, waitMs = 0)
    harness.advance(5_000)
    assertEquals(31.2318, (joined.value as ReadableMap).getDouble("latitude"), 1e-9)
    harness.advance(5_000)
    assertEquals("the session goes on after a one-shot caller", 4, harness.events.count { it.first == "AMapLocationUpdate" })

    harness.call("AMapModule", "stopLocation")
    // Once stopped, 20 000 ms more adds no updates.
    harness.advance(20_000)
    assertEquals(4, harness.events.count { it.first == "AMapLocationUpdate" })
  }

  @Test
  fun reverseGeocodeGivesTheNearestPlacesAddress() {
    consentAndPermission()
    val address = harness.call("AMapModule", "reverseGeocode", mapOf("latitude" to "31.228377", "longitude" to "121.475536")).value as ReadableMap
    assertEquals("上海市黄浦区人民大道201号", address.getString("address"))
    assertEquals("人民大道", address.getString("street"))
    assertEquals("201号", address.getString("streetNumber"))
    assertEquals("上海博物馆", address.getString("poiName"))
    assertEquals("310101", address.getString("adcode"))

    // Coordinates arrive as strings, and one that is not a number gives invalid_params.
    val invalid = harness.call("AMapModule", "reverseGeocode", mapOf("latitude" to "north", "longitude" to "121.47"))
    assertEquals("invalid_params", invalid.code)

    // Calling the bridge directly leaves this promise pending. The newer request then rejects it
    // with regeocode_superseded and resolves with its own address.
    val older = PromiseImpl()
    harness.bridge.callFunction("AMapModule", "reverseGeocode", listOf(mapOf("latitude" to "31.228377", "longitude" to "121.475536")), older)
    val newer = harness.call("AMapModule", "reverseGeocode", mapOf("latitude" to "31.2318", "longitude" to "121.4727")).value as ReadableMap
    assertEquals("regeocode_superseded", older.code)
    assertEquals("上海市黄浦区人民大道200号", newer.getString("address"))
  }

  @Test
  fun aroundAndKeywordSearches() {
    consentAndPermission()
    // Radius 1000 and pageSize 3 give three results on each of pages 1 and 2. Together the six are
    // sorted by distance across both pages, all lie within 1000 m, and the nearest is first.
    val around = peoplesSquare + mapOf("radius" to 1000, "pageSize" to 3)
    val page1 = pois(harness.call("AMapModule", "searchPOI", around + ("page" to 1)))
    val page2 = pois(harness.call("AMapModule", "searchPOI", around + ("page" to 2)))
    val distances = (page1 + page2).map { (it["distance"] as Number).toDouble() }
    assertEquals(6, distances.size)
    assertEquals(distances.sorted(), distances)
    assertTrue(distances.all { it <= 1000 })
    assertEquals("人民广场", page1.first()["name"])

    val keyword = peoplesSquare + mapOf("keywords" to "万达广场", "searchMode" to "keyword")
    assertEquals(2, pois(harness.call("AMapModule", "searchPOI", keyword)).size)
    // Adding a city narrows the two keyword results to the one in that city.
    val inBeijing = pois(harness.call("AMapModule", "searchPOI", keyword + ("city" to "北京")))
    assertEquals(listOf("朝阳区"), inBeijing.map { it["district"] })
  }

  @Test
  fun detailedSearchMergesTipsAndKeywordResults() {
    consentAndPermission()
    val detailed = peoplesSquare + mapOf("keywords" to "人民广场", "searchMode" to "detailed")
    // The detailed mode merges the tip and keyword results without duplicate ids and puts the
    // exact name match first.
    val merged = pois(harness.call("AMapModule", "searchPOI", detailed))
    assertEquals("人民广场", merged.first()["name"])
    assertEquals(merged.map { it["id"] }.distinct(), merged.map { it["id"] })
    assertTrue("the keyword half adds sub-places", merged.any { it["name"] == "人民广场(地铁站)1号口" })

    // pageSize 0 fails only the keyword half, so the tips still come back, without the keyword
    // sub-places. Latitude 200 fails both halves and gives poi_search_failed.
    val keywordHalfFails = pois(harness.call("AMapModule", "searchPOI", detailed + ("pageSize" to 0)))
    assertTrue(keywordHalfFails.isNotEmpty())
    assertFalse(keywordHalfFails.any { it["name"] == "人民广场(地铁站)1号口" })
    val bothFail = harness.call("AMapModule", "searchPOI", detailed + ("latitude" to 200.0))
    assertEquals("poi_search_failed", bothFail.code)

    // This is the same supersede pattern as for reverseGeocode. The newer call returns exactly the
    // earlier merged list, so repeated searches are stable.
    val older = PromiseImpl()
    harness.bridge.callFunction("AMapModule", "searchPOI", listOf(detailed), older)
    val newer = harness.call("AMapModule", "searchPOI", detailed)
    assertEquals("poi_search_superseded", older.code)
    assertEquals(merged, pois(newer))
  }
}
