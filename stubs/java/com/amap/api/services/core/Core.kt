// Stand-in for the AMap search SDK's core classes (not served). AMap's web service cannot be had:
// searches run over the place data shipped beside this file (places.json).
package com.amap.api.services.core

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AMapException(message: String, val errorCode: Int) : Exception(message) {
  companion object {
    const val CODE_AMAP_SUCCESS = 1000
    const val CODE_AMAP_CLIENT_INVALID_PARAMETER = 1901
    const val CODE_AMAP_CLIENT_PRIVACY_DISAGREE = 555570
  }
}

class ServiceSettings private constructor() {
  private var language = "zh-CN"
  private var apiKey: String? = null

  /**
   * The language is only stored in this stub and no search reads it, while AMap's service returns
   * its results in the language set here.
   */
  fun setLanguage(language: String) {
    this.language = language
  }

  fun getLanguage(): String = language

  fun setApiKey(key: String) {
    apiKey = key
  }

  fun getApiKey(): String? = apiKey

  companion object {
    private val instance = ServiceSettings()
    internal var privacyShown = false
    internal var privacyAgreed = false

    fun getInstance(): ServiceSettings = instance

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
      privacyShown = isContains && isShow
    }

    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      privacyAgreed = isAgree
    }

    /** Every search class refuses to be made before the privacy notice was shown and agreed. */
    internal fun checkPrivacy() {
      if (!privacyShown || !privacyAgreed) {
        throw AMapException("privacy not agreed", AMapException.CODE_AMAP_CLIENT_PRIVACY_DISAGREE)
      }
    }
  }
}

class LatLonPoint(val latitude: Double, val longitude: Double) {
  internal fun isValid(): Boolean = latitude in -90.0..90.0 && longitude in -180.0..180.0
}

class PoiItem internal constructor(
  val poiId: String,
  val title: String,
  val snippet: String,
  val latLonPoint: LatLonPoint,
  val typeDes: String,
  val typeCode: String,
  val provinceName: String,
  val cityName: String,
  val cityCode: String,
  val adName: String,
  val adCode: String,
  val distance: Int,
  val subPois: List<com.amap.api.services.poisearch.SubPoiItem>,
)

internal class SubPlace(val id: String, val name: String, val address: String, val type: String, val point: LatLonPoint)

internal class Place(
  val id: String,
  val name: String,
  val street: String,
  val number: String,
  val type: String,
  val typeCode: String,
  val province: String,
  val city: String,
  val cityCode: String,
  val district: String,
  val adcode: String,
  val point: LatLonPoint,
  val subs: List<SubPlace>,
) {
  val address: String get() = street + number
  val region: String get() = province + (if (city != province) city else "") + district

  fun inCity(query: String?): Boolean =
    query.isNullOrBlank() || city.startsWith(query) || query == cityCode || query == adcode

  fun matches(keyword: String): Boolean {
    val text = keyword.trim().lowercase()
    return listOf(name, address, type).any { it.lowercase().contains(text) }
  }
}

internal object Places {
  /**
   * Every search in this stub reads this fixed list of places, loaded from places.json on first
   * use, while AMap's search SDK sends its queries to AMap's web service.
   */
  val all: List<Place> by lazy {
    val json = JSONObject(Places::class.java.getResourceAsStream("places.json")!!.reader().readText())
    val regions = json.getJSONObject("regions")
    val places = json.getJSONArray("places")
    (0 until places.length()).map { index ->
      val place = places.getJSONObject(index)
      val region = regions.getJSONArray(place.getString("adcode"))
      val street = place.getString("street")
      val number = place.getString("number")
      val subs = place.optJSONArray("subs")
      Place(
        id = place.getString("id"),
        name = place.getString("name"),
        street = street,
        number = number,
        type = place.getString("type"),
        typeCode = place.getString("typeCode"),
        province = region.getString(0),
        city = region.getString(1),
        cityCode = region.getString(2),
        district = region.getString(3),
        adcode = place.getString("adcode"),
        point = LatLonPoint(place.getDouble("lat"), place.getDouble("lng")),
        subs = (0 until (subs?.length() ?: 0)).map { subIndex ->
          val sub = subs!!.getJSONObject(subIndex)
          SubPlace(
            sub.getString("id"),
            sub.getString("name"),
            sub.optString("address", street + number),
            sub.getString("type"),
            LatLonPoint(sub.getDouble("lat"), sub.getDouble("lng")),
          )
        },
      )
    }
  }

  /** Great-circle distance in metres. */
  fun distance(a: LatLonPoint, b: LatLonPoint): Int {
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val h = sin((lat2 - lat1) / 2).pow(2) +
      cos(lat1) * cos(lat2) * sin(Math.toRadians(b.longitude - a.longitude) / 2).pow(2)
    return (2 * 6371008.8 * asin(sqrt(h))).toInt()
  }

  fun nearest(point: LatLonPoint): Pair<Place, Int> = all.map { it to distance(point, it.point) }.minBy { it.second }

  /** Answers on the main thread, as the SDK's callbacks come. */
  fun answer(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
  }
}
