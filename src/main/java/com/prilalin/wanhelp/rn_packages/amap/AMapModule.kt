/*
 * Exposes AMap location, reverse geocoding and POI search to React Native as promise-returning
 * methods, plus an AMapLocationUpdate event. One shared AMapLocationClient serves two kinds of
 * request. One-shot requests come from getCurrentPosition and are guarded by a main-thread timeout
 * with at most one retry; continuous sessions come from startLocation and stopLocation.
 * onLocationChanged settles every queued promise and, in a continuous session, also emits the fix.
 * Reverse geocoding and POI search each keep one pending promise that a newer call rejects as
 * superseded; query identity or a generation counter drops stale callbacks. Detailed POI search
 * runs input tips and a keyword search side by side, then merges and de-duplicates their results
 * once both have reported.
 */
package com.prilalin.wanhelp.rn_packages.amap

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.poisearch.SubPoiItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.Locale

/**
 * Registers itself as the listener for both the location client and the geocoder, so all their
 * callbacks arrive in the overrides below; the module's state lives in plain fields that these
 * callbacks and the bridge methods share.
 */
class AMapModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener {

  /**
   * Created on first use by ensureLocationClient and destroyed and nulled in invalidate.
   */
  private var locationClient: AMapLocationClient? = null
  private var geocodeSearch: GeocodeSearch? = null
  private var reverseGeocodePromise: Promise? = null
  /**
   * The last query handed to the geocoder, kept so onRegeocodeSearched can compare result queries
   * by reference.
   */
  private var reverseGeocodeQuery: RegeocodeQuery? = null
  private var poiSearchPromise: Promise? = null
  /**
   * Incremented by every searchPOI call. Each async callback captures the value it was launched
   * with and settles only if that still matches. For example, search A gets 1 and search B gets 2,
   * so A's late callback carrying 1 is ignored.
   */
  private var poiSearchGeneration = 0L
  /**
   * True from the moment getCurrentPosition starts the client in once mode until
   * finishCurrentLocation resets it.
   */
  private var isCurrentRequestOnceLocation = false
  private var isContinuousLocationRunning = false
  /**
   * With CURRENT_LOCATION_MAX_RETRY_COUNT of 1, a one-shot request makes at most two attempts of
   * 10 s each, so retrying callers wait about 20 s before location_timeout.
   */
  private var allowCurrentLocationRetry = false
  private var currentLocationRetryCount = 0
  /**
   * Read by both the one-shot and the continuous configuration; the most recent call that started
   * the client decides it.
   */
  private var continuousWithReGeocode = false
  /**
   * Every promise waiting for the next fix: one-shot callers, and callers that joined a running
   * session.
   */
  private val currentLocationPromises = mutableListOf<Promise>()
  /**
   * Always "zh" or "en", as produced by resolveAmapLanguage.
   */
  private var currentLocationLanguage = "zh"
  /**
   * Runs the one-shot timeout on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Nulled by beginPoiSearch, so an older detailed search then fails isCurrentDetailedSearch.
   */
  private var detailedPoiSearchState: DetailedPoiSearchState? = null

  init {
    // Runs once per module instance, before any bridge method can reach ensurePrivacyConsent.
    AMapPrivacyGate.syncCurrentState(reactApplicationContext)
  }

  override fun getName(): String {
    return TAG
  }

  @ReactMethod
  fun getCurrentPosition(options: ReadableMap?, promise: Promise) {
    // Consent is checked before permission, so a caller lacking both is rejected with
    // privacy_consent_required.
    if (!ensurePrivacyConsent(promise)) {
      return
    }
    // Only ACCESS_FINE_LOCATION counts; an app holding coarse permission alone is rejected here.
    if (!hasLocationPermission()) {
      promise.reject("location_permission_denied", "location permission is not granted")
      return
    }

    // retryAfterPermission defaults to false. withReGeocode defaults to true when options are null
    // or the key is absent.
    val retryAfterPermission = options != null && options.hasKey("retryAfterPermission") && options.getBoolean("retryAfterPermission")
    val withReGeocode = options == null || !options.hasKey("withReGeocode") || options.getBoolean("withReGeocode")
    logDebug(
      "getCurrentPosition called, retryAfterPermission=${retryAfterPermission}, hasRunningOnceRequest=${isCurrentRequestOnceLocation}, pendingPromises=${currentLocationPromises.size}"
    )

    // Joins a one-shot request already in flight. The caller shares its fix, and its language and
    // withReGeocode options are ignored. The retry flag is ORed, so any joiner can switch retrying
    // on.
    if (isCurrentRequestOnceLocation && currentLocationPromises.isNotEmpty()) {
      currentLocationPromises.add(promise)
      allowCurrentLocationRetry = allowCurrentLocationRetry || retryAfterPermission
      return
    }

    // A continuous session from startLocation is running, so this caller is answered by its next
    // fix and the session goes on.
    if (isContinuousLocationRunning) {
      // This caller's options are not applied either; the session keeps its own address and
      // language settings.
      currentLocationPromises.add(promise)
      return
    }

    // Starts a fresh one-shot request with this caller alone in the queue and its options in
    // effect.
    currentLocationPromises.clear()
    currentLocationPromises.add(promise)
    continuousWithReGeocode = withReGeocode
    currentLocationLanguage = resolveAmapLanguage(options)
    allowCurrentLocationRetry = retryAfterPermission
    currentLocationRetryCount = 0
    // Set before startCurrentLocation, so the timeout handler and finishCurrentLocation treat the
    // run as one-shot.
    isCurrentRequestOnceLocation = true

    // The client must exist before startCurrentLocation configures and starts it.
    ensureLocationClient()
    startCurrentLocation()
  }

  @ReactMethod
  fun reverseGeocode(params: ReadableMap, promise: Promise) {
    if (!ensurePrivacyConsent(promise)) {
      return
    }
    // Holds the single pending reverse-geocode promise; a newer call supersedes it, as in searchPOI.
    // onRegeocodeSearched drops the answer to an older query and clears the promise before settling.
    reverseGeocodePromise?.reject("regeocode_superseded", "reverse geocode was superseded by a newer request")
    // Stored before validation, so even a call with bad coordinates rejects the previously pending
    // request.
    reverseGeocodePromise = promise
    ensureGeocodeSearch()
    // Sets a process-wide AMap search language, which later POI searches also inherit.
    applySearchLanguage(resolveAmapLanguage(params))

    // Coordinates arrive as strings; text that does not parse as a number becomes null and is
    // rejected below.
    val longitude = params.getString("longitude")?.toDoubleOrNull()
    val latitude = params.getString("latitude")?.toDoubleOrNull()

    if (longitude == null || latitude == null) {
      promise.reject("invalid_params", "longitude or latitude is invalid")
      reverseGeocodePromise = null
      return
    }

    // LatLonPoint takes latitude first. The query uses radius 200 and the AMAP coordinate type.
    val query = RegeocodeQuery(
      LatLonPoint(latitude, longitude),
      200f,
      GeocodeSearch.AMAP
    )
    // Recorded before the async call so the callback's identity check can match it.
    reverseGeocodeQuery = query
    geocodeSearch?.getFromLocationAsyn(query)
  }

  @ReactMethod
  fun searchPOI(params: ReadableMap, promise: Promise) {
    if (!ensurePrivacyConsent(promise)) {
      return
    }

    // Only the coordinates have no default. The others fall back to searchMode "around", page 1,
    // pageSize 20 and radius 2000.
    val longitude = params.getDouble("longitude")
    val latitude = params.getDouble("latitude")
    val keywords = if (params.hasKey("keywords")) params.getString("keywords") ?: "" else ""
    val searchMode = if (params.hasKey("searchMode")) params.getString("searchMode") ?: "around" else "around"
    val city = if (params.hasKey("city")) params.getString("city") else null
    val page = if (params.hasKey("page")) params.getInt("page") else 1
    val pageSize = if (params.hasKey("pageSize")) params.getInt("pageSize") else 20
    val radius = if (params.hasKey("radius")) params.getInt("radius") else 2000
    val center = LatLonPoint(latitude, longitude)
    // The language is set before beginPoiSearch; the setting is global, so it also governs any
    // search still running.
    applySearchLanguage(resolveAmapLanguage(params))
    // Rejects the previous pending search before the new one starts, then hands this search its
    // generation.
    val searchGeneration = beginPoiSearch(promise)

    // Detailed mode with blank keywords falls through to the standard search below.
    if (searchMode == "detailed" && keywords.isNotBlank()) {
      startDetailedPoiSearch(searchGeneration, keywords, city, center, page, pageSize)
      return
    }

    startStandardPoiSearch(
      searchGeneration = searchGeneration,
      keywords = keywords,
      city = city,
      center = center,
      page = page,
      pageSize = pageSize,
      radius = radius,
      aroundSearch = !(searchMode == "keyword" && keywords.isNotBlank())
    )
  }

  @ReactMethod
  fun startLocation(options: ReadableMap?, promise: Promise) {
    if (!ensurePrivacyConsent(promise)) {
      return
    }
    // Address lookup defaults to true when options are null or the key is absent.
    continuousWithReGeocode = options?.takeIf { it.hasKey("withReGeocode") }?.getBoolean("withReGeocode") ?: true
    currentLocationLanguage = resolveAmapLanguage(options)
    // Clearing the one-shot flag makes any pending timeout return early, so still-queued one-shot
    // callers are answered by the session's next fix instead.
    isCurrentRequestOnceLocation = false
    isContinuousLocationRunning = true
    ensureLocationClient()
    configureLocationClient(false, continuousWithReGeocode, currentLocationLanguage)
    locationClient?.startLocation()
    // Resolves at once, before any fix arrives; fixes are delivered through the AMapLocationUpdate
    // event.
    promise.resolve(true)
  }

  @ReactMethod
  fun stopLocation(promise: Promise) {
    // Needs no consent check and does nothing to a client that was never created.
    locationClient?.stopLocation()
    clearCurrentLocationTimeout()
    isCurrentRequestOnceLocation = false
    // Cleared before rejectCurrentLocation, so finishCurrentLocation does not stop the client a
    // second time.
    isContinuousLocationRunning = false
    // One-shot callers still waiting get no fix from the stopped client.
    rejectCurrentLocation("location_stopped", "location was stopped")
    promise.resolve(true)
  }

  override fun onLocationChanged(location: AMapLocation?) {
    // Any callback, success or failure, cancels the pending one-shot timeout first.
    clearCurrentLocationTimeout()

    // Captured before finishCurrentLocation resets the flag, so the event branch below still knows
    // which mode this fix belongs to.
    val isOnceLocation = isCurrentRequestOnceLocation
    if (location == null) {
      // In a continuous session a null or failed fix rejects only the joined callers; the session
      // keeps running and no event is sent.
      logWarning("onLocationChanged received null location")
      rejectCurrentLocation("location_null", "location is null")
      return
    }

    logDebug(
      "onLocationChanged errorCode=${location.errorCode}, errorInfo=${location.errorInfo}, detail=${location.locationDetail}, locationType=${location.locationType}, coordType=${location.coordType}, isOnceLocation=${isOnceLocation}"
    )

    if (location.errorCode != 0) {
      rejectCurrentLocation("location_failed", location.errorInfo ?: "location failed")
      return
    }

    // One-shot callers sit in this list. In a continuous session it holds only callers that joined
    // it, and the fix also goes out as an event.
    currentLocationPromises.forEach { pendingPromise ->
      pendingPromise.resolve(buildLocationPayload(location))
    }
    // Stops the client only after a one-shot request; a continuous session keeps receiving
    // updates.
    finishCurrentLocation()
    if (!isOnceLocation) {
      sendLocationUpdate(buildLocationPayload(location))
    }
  }

  override fun onRegeocodeSearched(result: RegeocodeResult?, resultCode: Int) {
    // A non-null result for any query other than the latest one is ignored. A null result falls
    // through and is treated as a failure of the pending request.
    if (result != null && result.regeocodeQuery !== reverseGeocodeQuery) {
      return
    }
    val promise = reverseGeocodePromise ?: return
    // Cleared before settling, so a repeated callback finds no promise and returns.
    reverseGeocodePromise = null

    // Fails on a non-success code, a null result or a result without an address.
    if (resultCode != CODE_AMAP_SUCCESS || result?.regeocodeAddress == null) {
      promise.reject("regeocode_failed", "regeocode failed with code: $resultCode")
      return
    }

    val address = result.regeocodeAddress
    val resultMap = Arguments.createMap().apply {
      // There is no fix here. Accuracy is 0 and the coordinates echo the query point, keeping the
      // same keys that buildLocationPayload produces.
      putDouble("accuracy", 0.0)
      putDouble("latitude", result.regeocodeQuery.point.latitude)
      putDouble("longitude", result.regeocodeQuery.point.longitude)
      putString("coordinateType", "GCJ02")
      putString("address", address.formatAddress ?: "")
      putString("country", address.country ?: "")
      putString("province", address.province ?: "")
      // When the address has no city, the province is used; if both are null, the value is "".
      putString("city", address.city ?: address.province ?: "")
      putString("cityCode", address.cityCode ?: "")
      putString("district", address.district ?: "")
      putString("street", address.streetNumber?.street ?: "")
      putString("streetNumber", address.streetNumber?.number ?: "")
      // Prefers the first AOI's name, then the first POI's title, and otherwise gives "".
      putString("poiName", address.aois?.firstOrNull()?.aoiName ?: address.pois?.firstOrNull()?.title ?: "")
      putString("adcode", address.adCode ?: "")
    }

    promise.resolve(resultMap)
  }

  /**
   * Forward geocoding is never requested, but the listener interface requires this method.
   */
  override fun onGeocodeSearched(result: GeocodeResult?, resultCode: Int) = Unit

  // A newer search supersedes the pending one; callbacks of older generations are ignored.
  private fun beginPoiSearch(promise: Promise): Long {
    poiSearchPromise?.reject("poi_search_superseded", "poi search was superseded by a newer request")
    poiSearchGeneration += 1
    poiSearchPromise = promise
    // Dropping the detailed state makes both halves of any older detailed search ignore their
    // callbacks.
    detailedPoiSearchState = null
    return poiSearchGeneration
  }

  private fun startStandardPoiSearch(
    searchGeneration: Long,
    keywords: String,
    city: String?,
    center: LatLonPoint,
    page: Int,
    pageSize: Int,
    radius: Int,
    aroundSearch: Boolean
  ) {
    try {
      // The standard search does not request sub-POIs.
      val query = createPoiQuery(keywords, city, page, pageSize, requireSubPois = false, center = center)
      val poiSearch = PoiSearch(reactApplicationContext, query)
      poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
        override fun onPoiSearched(result: PoiResult?, resultCode: Int) {
          // Success requires both the success code and a non-null result.
          if (resultCode == CODE_AMAP_SUCCESS && result != null) {
            resolvePoiSearch(searchGeneration, flattenPoiResult(result))
          } else {
            rejectPoiSearch(searchGeneration, "poi_search_failed", "poi search failed with code: $resultCode")
          }
        }

        override fun onPoiItemSearched(poiItem: PoiItem?, resultCode: Int) = Unit
      })
      if (aroundSearch) {
        poiSearch.setBound(PoiSearch.SearchBound(center, radius, true))
      }
      poiSearch.searchPOIAsyn()
    } catch (e: Exception) {
      // A synchronous failure while building or launching the search rejects through the same
      // generation check.
      rejectPoiSearch(searchGeneration, "poi_search_failed", e.message ?: "poi search failed")
    }
  }

  private fun startDetailedPoiSearch(
    searchGeneration: Long,
    keywords: String,
    city: String?,
    center: LatLonPoint,
    page: Int,
    pageSize: Int
  ) {
    val detailedState = DetailedPoiSearchState(searchGeneration, keywords)
    // Registered before either request launches, so callbacks that arrive at any point find it
    // current.
    detailedPoiSearchState = detailedState

    try {
      val inputTipsQuery = InputtipsQuery(keywords, city).apply {
        // The tips query is given the center point as its location.
        location = center
      }
      Inputtips(reactApplicationContext, inputTipsQuery).apply {
        setInputtipsListener { tips, resultCode ->
          val normalizedTips = if (resultCode == CODE_AMAP_SUCCESS) {
            tips.orEmpty().mapNotNull { normalizeInputTip(it) }
          } else {
            emptyList()
          }
          finishDetailedInputTips(detailedState, resultCode == CODE_AMAP_SUCCESS, normalizedTips)
        }
      }.requestInputtipsAsyn()
    } catch (e: Exception) {
      logWarning("detailed POI input tips failed to start: ${e.message}")
      // A failed launch still marks this half finished, so the keyword half alone can settle the
      // search.
      finishDetailedInputTips(detailedState, false, emptyList())
    }

    try {
      // This half runs whether or not the input-tips half started; it requests sub-POIs.
      val poiSearchQuery = createPoiQuery(keywords, city, page, pageSize, requireSubPois = true, center = center)
      val poiSearch = PoiSearch(reactApplicationContext, poiSearchQuery).apply {
        setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
          override fun onPoiSearched(result: PoiResult?, resultCode: Int) {
            val succeeded = resultCode == CODE_AMAP_SUCCESS && result != null
            val candidates = if (succeeded) flattenPoiResult(result) else emptyList()
            finishDetailedPoiSearch(detailedState, succeeded, candidates)
          }

          override fun onPoiItemSearched(poiItem: PoiItem?, resultCode: Int) = Unit
        })
      }
      poiSearch.searchPOIAsyn()
    } catch (e: Exception) {
      logWarning("detailed POI keyword search failed to start: ${e.message}")
      finishDetailedPoiSearch(detailedState, false, emptyList())
    }
  }

  private fun createPoiQuery(
    keywords: String,
    city: String?,
    page: Int,
    pageSize: Int,
    requireSubPois: Boolean,
    center: LatLonPoint
  ): PoiSearch.Query {
    return PoiSearch.Query(keywords, "", city).apply {
      // The caller's page is 1-based while the query takes 0-based pages: page 1 becomes 0, and 0
      // or a negative page is clamped to 0.
      setPageNum((page - 1).coerceAtLeast(0))
      setPageSize(pageSize)
      setLocation(center)
      requireSubPois(requireSubPois)
    }
  }

  private fun finishDetailedInputTips(
    detailedState: DetailedPoiSearchState,
    succeeded: Boolean,
    pois: List<NormalizedPoi>
  ) {
    // Callbacks from a superseded detailed search change nothing.
    if (!isCurrentDetailedSearch(detailedState)) {
      return
    }
    detailedState.inputTipsFinished = true
    detailedState.inputTipsSucceeded = succeeded
    detailedState.inputTips.addAll(pois)
    completeDetailedPoiSearchIfReady(detailedState)
  }

  private fun finishDetailedPoiSearch(
    detailedState: DetailedPoiSearchState,
    succeeded: Boolean,
    pois: List<NormalizedPoi>
  ) {
    if (!isCurrentDetailedSearch(detailedState)) {
      return
    }
    detailedState.poiSearchFinished = true
    detailedState.poiSearchSucceeded = succeeded
    detailedState.pois.addAll(pois)
    completeDetailedPoiSearchIfReady(detailedState)
  }

  private fun completeDetailedPoiSearchIfReady(detailedState: DetailedPoiSearchState) {
    // Waits until both halves have reported. The current-search check is repeated because settling
    // nulls the state.
    if (!detailedState.inputTipsFinished || !detailedState.poiSearchFinished || !isCurrentDetailedSearch(detailedState)) {
      return
    }
    // The search is rejected only when both halves failed. If one half succeeded, the result
    // resolves with whatever it returned, even an empty list.
    if (!detailedState.inputTipsSucceeded && !detailedState.poiSearchSucceeded) {
      rejectPoiSearch(detailedState.generation, "poi_search_failed", "detailed poi search failed")
      return
    }
    // Tips come before POIs in the merge input, so on a duplicate key the tip is kept and sorts
    // earlier.
    resolvePoiSearch(detailedState.generation, mergeDetailedPois(detailedState.keyword, detailedState.inputTips + detailedState.pois))
  }

  private fun isCurrentDetailedSearch(detailedState: DetailedPoiSearchState): Boolean {
    // Both checks must pass: a matching generation and the very same state object.
    return detailedState.generation == poiSearchGeneration && detailedPoiSearchState === detailedState
  }

  private fun normalizeInputTip(tip: Tip): NormalizedPoi? {
    // Tips without a point are dropped.
    val point = tip.point ?: return null
    val name = tip.name?.trim().orEmpty()
    // Tips are also dropped for a blank name, an out-of-range coordinate or exactly (0, 0).
    if (name.isBlank() || !isValidCoordinate(point)) {
      return null
    }
    return NormalizedPoi(
      id = tip.poiID.orEmpty(),
      name = name,
      address = tip.address?.takeIf { it.isNotBlank() } ?: tip.district.orEmpty(),
      latitude = point.latitude,
      longitude = point.longitude,
      adcode = tip.adcode.orEmpty(),
      district = tip.district.orEmpty(),
      type = tip.typeCode.orEmpty()
    )
  }

  private fun flattenPoiResult(result: PoiResult?): List<NormalizedPoi> {
    // Emits each parent, then its valid sub-POIs, in order. Parents are always kept, at (0, 0)
    // when the point is missing; only the detailed merge filters them out.
    return result?.pois.orEmpty().flatMap { parent ->
      val parentPoi = normalizeParentPoi(parent)
      listOf(parentPoi) + parent.subPois.orEmpty().mapNotNull { child ->
        normalizeChildPoi(parent, child)
      }
    }
  }

  private fun normalizeParentPoi(poi: PoiItem): NormalizedPoi {
    val point = poi.latLonPoint
    return NormalizedPoi(
      id = poi.poiId.orEmpty(),
      name = poi.title.orEmpty(),
      address = poi.snippet.orEmpty(),
      latitude = point?.latitude ?: 0.0,
      longitude = point?.longitude ?: 0.0,
      adcode = poi.adCode.orEmpty(),
      cityCode = poi.cityCode.orEmpty(),
      city = poi.cityName.orEmpty(),
      district = poi.adName.orEmpty(),
      province = poi.provinceName.orEmpty(),
      type = poi.typeDes.orEmpty(),
      distance = poi.distance.toDouble()
    )
  }

  private fun normalizeChildPoi(parent: PoiItem, child: SubPoiItem): NormalizedPoi? {
    val point = child.latLonPoint ?: return null
    val name = child.title?.trim().orEmpty()
    // Children are filtered by the same rules as input tips.
    if (name.isBlank() || !isValidCoordinate(point)) {
      return null
    }
    return NormalizedPoi(
      id = child.poiId.orEmpty(),
      name = name,
      address = child.snippet?.takeIf { it.isNotBlank() } ?: parent.snippet.orEmpty(),
      latitude = point.latitude,
      longitude = point.longitude,
      type = child.subTypeDes.orEmpty(),
      distance = child.distance.toDouble()
    )
  }

  private fun mergeDetailedPois(keywords: String, candidates: List<NormalizedPoi>): List<NormalizedPoi> {
    // Keeps insertion order, and putIfAbsent keeps the first POI seen for each key.
    val merged = LinkedHashMap<String, NormalizedPoi>()
    candidates.forEach { poi ->
      if (poi.name.isBlank() || !isValidCoordinate(poi.latitude, poi.longitude)) {
        return@forEach
      }
      // The key is the id when present. Otherwise it is the normalized name plus coordinates to
      // six decimals; for example "Cafe-1" at 39.9087654, 116.3974321 gives
      // "fallback:cafe1:39.908765:116.397432".
      val key = if (poi.id.isNotBlank()) {
        "id:${poi.id}"
      } else {
        "fallback:${normalizeSearchText(poi.name)}:${String.format(Locale.US, "%.6f:%.6f", poi.latitude, poi.longitude)}"
      }
      merged.putIfAbsent(key, poi)
    }

    val normalizedKeywords = normalizeSearchText(keywords)
    // Exact normalized-name matches come first, since false sorts before true, and ties keep merge
    // order. For example, keyword "Cafe 1" ranks "CAFE-1" ahead of "Cafe 12".
    return merged.values
      .withIndex()
      .sortedWith(
        compareBy(
          { normalizeSearchText(it.value.name) != normalizedKeywords },
          { it.index }
        )
      )
      .map { it.value }
  }

  private fun normalizeSearchText(value: String): String {
    // Lowercases with Locale.ROOT and keeps only letters and digits, so "Café No.1" becomes
    // "caféno1".
    return value
      .lowercase(Locale.ROOT)
      .filter { it.isLetterOrDigit() }
  }

  private fun isValidCoordinate(point: LatLonPoint): Boolean {
    return isValidCoordinate(point.latitude, point.longitude)
  }

  private fun resolvePoiSearch(searchGeneration: Long, normalizedPois: List<NormalizedPoi>) {
    // Results from a superseded search are dropped without touching the newer promise.
    if (searchGeneration != poiSearchGeneration) {
      return
    }
    val promise = poiSearchPromise ?: return
    poiSearchPromise = null
    // Clears the detailed state so no late half can settle the search again.
    detailedPoiSearchState = null

    val poisArray = Arguments.createArray()

    normalizedPois.forEachIndexed { index, poi ->
      val poiMap = Arguments.createMap().apply {
        putString("id", poi.id.takeIf { it.isNotBlank() } ?: "poi-$searchGeneration-$index")
        putString("name", poi.name)
        putString("address", poi.address)
        putDouble("latitude", poi.latitude)
        putDouble("longitude", poi.longitude)
        putString("adcode", poi.adcode)
        putString("cityCode", poi.cityCode)
        putString("city", poi.city)
        putString("district", poi.district)
        putString("province", poi.province)
        putString("type", poi.type)
        putDouble("distance", poi.distance)
      }
      poisArray.pushMap(poiMap)
    }

    val resultMap = Arguments.createMap().apply {
      putArray("pois", poisArray)
    }

    promise.resolve(resultMap)
  }

  private fun rejectPoiSearch(searchGeneration: Long, code: String, message: String) {
    // Uses the same stale-generation guard as resolvePoiSearch.
    if (searchGeneration != poiSearchGeneration) {
      return
    }
    val promise = poiSearchPromise ?: return
    poiSearchPromise = null
    detailedPoiSearchState = null
    promise.reject(code, message)
  }

  private fun ensureLocationClient() {
    // Builds one client per module, with this module as its only location listener.
    if (locationClient == null) {
      locationClient = AMapLocationClient(reactApplicationContext).apply {
        setLocationListener(this@AMapModule)
      }
    }
  }

  override fun invalidate() {
    // The bridge is torn down, so the location client is destroyed (which stops it) and no longer
    // holds this module.
    clearCurrentLocationTimeout()
    // Destroying the client and nulling it means a later call builds a fresh one.
    locationClient?.onDestroy()
    locationClient = null
    super.invalidate()
  }

  private fun ensureGeocodeSearch() {
    // Builds one geocoder per module and routes its callbacks to onRegeocodeSearched.
    if (geocodeSearch == null) {
      geocodeSearch = GeocodeSearch(reactApplicationContext).apply {
        setOnGeocodeSearchListener(this@AMapModule)
      }
    }
  }

  private fun configureLocationClient(isOnceLocation: Boolean, withReGeocode: Boolean, mapLanguage: String) {
    val option = AMapLocationClientOption().apply {
      setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
      setOnceLocation(isOnceLocation)
      // With once mode on, the latest fix is requested. Interval 5000 ms applies to continuous
      // mode, the HTTP timeout is 10 s, and mock locations are refused.
      setOnceLocationLatest(isOnceLocation)
      setNeedAddress(withReGeocode)
      // Only "en" selects English; anything else gives Chinese.
      setGeoLanguage(if (mapLanguage == "en") AMapLocationClientOption.GeoLanguage.EN else AMapLocationClientOption.GeoLanguage.ZH)
      setInterval(5000L)
      setHttpTimeOut(10000L)
      setMockEnable(false)
    }
    // Replaces the whole option set on the existing client; nothing happens if no client exists.
    locationClient?.setLocationOption(option)
  }

  private fun startCurrentLocation() {
    configureLocationClient(true, continuousWithReGeocode, currentLocationLanguage)
    // Removing first keeps a retry from leaving two timeouts pending.
    clearCurrentLocationTimeout()
    mainHandler.postDelayed(currentLocationTimeoutRunnable, CURRENT_LOCATION_TIMEOUT_MS)
    logDebug(
      "startCurrentLocation retryCount=${currentLocationRetryCount}, allowRetry=${allowCurrentLocationRetry}, withReGeocode=${continuousWithReGeocode}, language=${currentLocationLanguage}"
    )
    locationClient?.startLocation()
  }

  /**
   * A single instance, so removeCallbacks in clearCurrentLocationTimeout matches exactly what
   * postDelayed queued.
   */
  private val currentLocationTimeoutRunnable = Runnable {
    handleCurrentLocationTimeout()
  }

  private fun handleCurrentLocationTimeout() {
    // Ignores a timeout that fires after the queue was settled or after a continuous session took
    // over.
    if (currentLocationPromises.isEmpty() || !isCurrentRequestOnceLocation) {
      return
    }

    logWarning("current location timeout, retryCount=${currentLocationRetryCount}, allowRetry=${allowCurrentLocationRetry}")

    // The current attempt is stopped before either retrying or rejecting.
    locationClient?.stopLocation()
    // For example, with retry allowed and count 0, the count becomes 1 and location restarts; at
    // the next timeout 1 is not below 1, so the callers are rejected.
    if (allowCurrentLocationRetry && currentLocationRetryCount < CURRENT_LOCATION_MAX_RETRY_COUNT) {
      currentLocationRetryCount += 1
      startCurrentLocation()
      return
    }

    rejectCurrentLocation("location_timeout", "location request timed out")
  }

  private fun rejectCurrentLocation(code: String, message: String) {
    logWarning("rejectCurrentLocation code=${code}, message=${message}")
    // Every queued caller gets the same error, then the one-shot state is reset.
    currentLocationPromises.forEach { pendingPromise ->
      pendingPromise.reject(code, message)
    }
    finishCurrentLocation()
  }

  private fun finishCurrentLocation() {
    // Resets all one-shot state. Only a one-shot run stops the client, so a continuous session
    // survives a settled or failed fix.
    currentLocationPromises.clear()
    clearCurrentLocationTimeout()
    if (isCurrentRequestOnceLocation) {
      locationClient?.stopLocation()
    }
    isCurrentRequestOnceLocation = false
    currentLocationRetryCount = 0
    allowCurrentLocationRetry = false
  }

  private fun clearCurrentLocationTimeout() {
    mainHandler.removeCallbacks(currentLocationTimeoutRunnable)
  }

  private fun getResolvedLatitude(location: AMapLocation): Double {
    return location.latitude
  }

  private fun getResolvedLongitude(location: AMapLocation): Double {
    return location.longitude
  }

  private fun buildLocationPayload(location: AMapLocation): WritableMap {
    return Arguments.createMap().apply {
      // Float fields are widened to Double for the bridge. coordinateType falls back to "GCJ02"
      // and text fields fall back to "".
      putDouble("accuracy", location.accuracy.toDouble())
      putDouble("latitude", getResolvedLatitude(location))
      putDouble("longitude", getResolvedLongitude(location))
      putDouble("altitude", location.altitude)
      putDouble("speed", location.speed.toDouble())
      putDouble("heading", location.bearing.toDouble())
      putDouble("timestamp", location.time.toDouble())
      putString("coordinateType", location.coordType ?: "GCJ02")
      putString("address", location.address ?: "")
      putString("country", location.country ?: "")
      putString("province", location.province ?: "")
      putString("city", location.city ?: "")
      putString("cityCode", location.cityCode ?: "")
      putString("district", location.district ?: "")
      putString("street", location.street ?: "")
      putString("streetNumber", location.streetNum ?: "")
      putString("poiName", location.poiName ?: "")
      putString("adcode", location.adCode ?: "")
    }
  }

  private fun hasLocationPermission(): Boolean {
    // Compares the fine-location grant against PERMISSION_GRANTED.
    return ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun ensurePrivacyConsent(promise: Promise): Boolean {
    // When AMapPrivacyGate.ensureAgreed returns false, the caller is rejected and the method
    // reports false so it stops.
    if (AMapPrivacyGate.ensureAgreed(reactApplicationContext)) {
      return true
    }
    promise.reject(
      "privacy_consent_required",
      "AMap requires privacy consent before collecting location data"
    )
    return false
  }

  private fun resolveAmapLanguage(params: ReadableMap?): String {
    val language = params?.takeIf { it.hasKey("language") }?.getString("language")
    val mapLanguage = params?.takeIf { it.hasKey("mapLanguage") }?.getString("mapLanguage")
    // language takes precedence over mapLanguage, and only an exact "en" selects English. For
    // example, language "zh" with mapLanguage "en" gives "zh", mapLanguage "en" alone gives "en",
    // and "EN" gives "zh".
    return if ((language ?: mapLanguage) == "en") "en" else "zh"
  }

  private fun applySearchLanguage(mapLanguage: String?) {
    val searchLanguage = if (mapLanguage == "en") "en" else "zh-CN"
    // ServiceSettings is a singleton, so this affects every AMap search in the process.
    ServiceSettings.getInstance().setLanguage(searchLanguage)
  }

  private fun sendLocationUpdate(payload: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("AMapLocationUpdate", payload)
  }

  private fun isValidCoordinate(latitude: Double, longitude: Double): Boolean {
    // Both ranges are inclusive, and exactly (0, 0) is treated as no coordinate.
    return latitude in -90.0..90.0 &&
      longitude in -180.0..180.0 &&
      !(latitude == 0.0 && longitude == 0.0)
  }

  private fun logDebug(message: String) {
  }

  private fun logWarning(message: String) {
  }

  companion object {
    private const val TAG = "AMapModule"
    private const val CODE_AMAP_SUCCESS = 1000
    /**
     * The time allowed for each one-shot attempt, in milliseconds.
     */
    private const val CURRENT_LOCATION_TIMEOUT_MS = 10000L
    /**
     * The number of extra attempts, granted only when retryAfterPermission was set.
     */
    private const val CURRENT_LOCATION_MAX_RETRY_COUNT = 1
    private const val DEBUG_FORCE_MOCK_LOCATION = false
    private const val DEBUG_MOCK_LATITUDE = -6.213813
    private const val DEBUG_MOCK_LONGITUDE = 106.847100
  }
}

/**
 * A POI, input tip or sub-POI in the one shape that resolvePoiSearch sends to JS.
 */
private data class NormalizedPoi(
  val id: String,
  val name: String,
  val address: String,
  val latitude: Double,
  val longitude: Double,
  val adcode: String = "",
  val cityCode: String = "",
  val city: String = "",
  val district: String = "",
  val province: String = "",
  val type: String = "",
  val distance: Double = 0.0
)

/**
 * The two halves of one detailed search; it settles once both have reported.
 */
private class DetailedPoiSearchState(
  val generation: Long,
  val keyword: String
) {
  /**
   * Each succeeded flag is meaningful only once the matching finished flag is true.
   */
  var inputTipsFinished = false
  var inputTipsSucceeded = false
  var poiSearchFinished = false
  var poiSearchSucceeded = false
  /**
   * Filled once by the matching finish method; tips are merged ahead of pois.
   */
  val inputTips = mutableListOf<NormalizedPoi>()
  val pois = mutableListOf<NormalizedPoi>()
}
