// Stand-in for the AMap search SDK's POI search (not served), over the shipped place data.
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.core.Places
import com.amap.api.services.core.ServiceSettings

class SubPoiItem internal constructor(
  val poiId: String,
  val title: String,
  val snippet: String,
  val subTypeDes: String,
  val latLonPoint: LatLonPoint,
  val distance: Int,
)

class PoiResult internal constructor(val pois: ArrayList<PoiItem>, val query: PoiSearch.Query)

class PoiSearch(context: Context, private val query: Query) {
  private var listener: OnPoiSearchListener? = null
  private var bound: SearchBound? = null

  init {
    ServiceSettings.checkPrivacy()
  }

  interface OnPoiSearchListener {
    fun onPoiSearched(result: PoiResult?, resultCode: Int)
    fun onPoiItemSearched(poiItem: PoiItem?, resultCode: Int)
  }

  class SearchBound(val center: LatLonPoint, val range: Int, val isDistanceSort: Boolean)

  class Query(val queryString: String, val category: String, val city: String?) {
    internal var pageNum = 0
    internal var pageSize = 20
    internal var location: LatLonPoint? = null
    internal var subPois = false

    fun setPageNum(pageNum: Int) {
      this.pageNum = pageNum
    }

    fun setPageSize(pageSize: Int) {
      this.pageSize = pageSize
    }

    fun setLocation(location: LatLonPoint) {
      this.location = location
    }

    fun requireSubPois(required: Boolean) {
      subPois = required
    }
  }

  fun setOnPoiSearchListener(listener: OnPoiSearchListener) {
    this.listener = listener
  }

  fun setBound(bound: SearchBound) {
    this.bound = bound
  }

  fun searchPOIAsyn() {
    val bound = bound
    val origin = bound?.center ?: query.location
    val valid = query.pageNum >= 0 && query.pageSize in 1..50 && origin?.isValid() != false &&
      (bound != null || query.queryString.isNotBlank())
    if (!valid) {
      Places.answer { listener?.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER) }
      return
    }
    // The query's category is not applied in this stub, which filters on keyword and city only,
    // while AMap's search also limits results to the given POI types.
    var found = Places.all
      .filter { query.queryString.isBlank() || it.matches(query.queryString) }
      .filter { bound != null || it.inCity(query.city) }
      .map { it to if (origin != null) Places.distance(origin, it.point) else -1 }
    if (bound != null) {
      found = found.filter { it.second <= bound.range }
      if (bound.isDistanceSort) found = found.sortedBy { it.second }
    }
    val items = found.drop(query.pageNum * query.pageSize).take(query.pageSize).map { (place, distance) ->
      PoiItem(
        poiId = place.id,
        title = place.name,
        snippet = place.address,
        latLonPoint = place.point,
        typeDes = place.type,
        typeCode = place.typeCode,
        provinceName = place.province,
        cityName = place.city,
        cityCode = place.cityCode,
        adName = place.district,
        adCode = place.adcode,
        distance = distance,
        subPois = if (!query.subPois) emptyList() else place.subs.map {
          SubPoiItem(it.id, it.name, it.address, it.type, it.point, if (origin != null) Places.distance(origin, it.point) else -1)
        },
      )
    }
    Places.answer { listener?.onPoiSearched(PoiResult(ArrayList(items), query), AMapException.CODE_AMAP_SUCCESS) }
  }
}
