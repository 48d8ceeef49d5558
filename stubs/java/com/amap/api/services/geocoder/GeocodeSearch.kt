// Stand-in for the AMap search SDK's geocoder (not served): reverse geocoding to the nearest place
// of the shipped place data within the query's radius.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places
import com.amap.api.services.core.ServiceSettings

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)

class StreetNumber internal constructor(val street: String, val number: String, val distance: Float)

class AoiItem internal constructor(val aoiId: String, val aoiName: String)

class RegeocodePoi internal constructor(val poiId: String, val title: String, val distance: Int)

class RegeocodeAddress internal constructor(
  val formatAddress: String,
  val country: String,
  val province: String,
  val city: String,
  val cityCode: String,
  val district: String,
  val adCode: String,
  val streetNumber: StreetNumber?,
  val aois: List<AoiItem>,
  val pois: List<RegeocodePoi>,
)

class RegeocodeResult internal constructor(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress)

class GeocodeResult

class GeocodeSearch(context: Context) {
  private var listener: OnGeocodeSearchListener? = null

  init {
    ServiceSettings.checkPrivacy()
  }

  interface OnGeocodeSearchListener {
    fun onRegeocodeSearched(result: RegeocodeResult?, resultCode: Int)
    fun onGeocodeSearched(result: GeocodeResult?, resultCode: Int)
  }

  fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener) {
    this.listener = listener
  }

  fun getFromLocationAsyn(query: RegeocodeQuery) {
    if (!query.point.isValid()) {
      Places.answer { listener?.onRegeocodeSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER) }
      return
    }
    // The query's latLonType is ignored here, so a GPS point is matched as given, while AMap
    // converts a point marked GPS before reverse geocoding.
    val address = regeocode(query.point, query.radius)
    Places.answer { listener?.onRegeocodeSearched(RegeocodeResult(query, address), AMapException.CODE_AMAP_SUCCESS) }
  }

  companion object {
    const val AMAP = "autonavi"
    const val GPS = "gps"
    private const val REGION_RANGE_METERS = 30000

    /**
     * The region of the nearest place (within 30 km); its street, number and name only when it lies
     * within [radius]. Places within the radius that hold sub-places are the AOIs.
     */
    internal fun regeocode(point: LatLonPoint, radius: Float): RegeocodeAddress {
      val (place, distance) = Places.nearest(point)
      if (distance > REGION_RANGE_METERS) {
        return RegeocodeAddress("", "", "", "", "", "", "", null, emptyList(), emptyList())
      }
      val nearby = Places.all.map { it to Places.distance(point, it.point) }.filter { it.second <= radius }.sortedBy { it.second }
      val street = if (distance <= radius) StreetNumber(place.street, place.number, distance.toFloat()) else null
      return RegeocodeAddress(
        formatAddress = place.region + (street?.let { it.street + it.number } ?: ""),
        country = "中国",
        province = place.province,
        city = place.city,
        cityCode = place.cityCode,
        district = place.district,
        adCode = place.adcode,
        streetNumber = street,
        aois = nearby.filter { it.first.subs.isNotEmpty() }.map { AoiItem(it.first.id, it.first.name) },
        pois = nearby.map { RegeocodePoi(it.first.id, it.first.name, it.second) },
      )
    }
  }
}
