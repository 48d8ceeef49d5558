// Stand-in for the AMap location SDK (not served). The phone's GPS is a device: the client reads
// the fix that Android's LocationManager holds (or waits for one up to the option's HTTP timeout)
// and reports it, with the address of the nearest place of the search stand-in's data when asked.
package com.amap.api.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeSearch

fun interface AMapLocationListener {
  fun onLocationChanged(location: AMapLocation?)
}

class AMapLocation : Location {
  var errorCode = 0
    internal set
  var errorInfo: String? = "success"
    internal set
  var locationDetail: String? = null
    internal set
  var locationType = 0
    internal set
  var coordType: String? = null
    internal set
  var address: String? = null
    internal set
  var country: String? = null
    internal set
  var province: String? = null
    internal set
  var city: String? = null
    internal set
  var cityCode: String? = null
    internal set
  var district: String? = null
    internal set
  var street: String? = null
    internal set
  var streetNum: String? = null
    internal set
  var poiName: String? = null
    internal set
  var adCode: String? = null
    internal set

  constructor(provider: String) : super(provider)

  constructor(fix: Location) : super(fix)

  companion object {
    const val LOCATION_TYPE_GPS = 1
    const val ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12
    const val ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13
  }
}

class AMapLocationClientOption {
  enum class AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

  enum class GeoLanguage { DEFAULT, ZH, EN }

  internal var onceLocation = false
  internal var needAddress = true
  internal var interval = 2000L
  internal var httpTimeOut = 30000L

  /**
   * The mode is ignored in this stub, which reads only the GPS provider, while AMap's client uses
   * it to choose between GPS, network or both.
   */
  fun setLocationMode(mode: AMapLocationMode) = this

  fun setOnceLocation(once: Boolean) = apply { onceLocation = once }

  fun setOnceLocationLatest(latest: Boolean) = this

  fun setNeedAddress(need: Boolean) = apply { needAddress = need }

  fun setGeoLanguage(language: GeoLanguage) = this

  fun setInterval(interval: Long) = apply { this.interval = interval }

  fun setHttpTimeOut(timeout: Long) = apply { httpTimeOut = timeout }

  fun setMockEnable(enable: Boolean) = this
}

class AMapLocationClient(context: Context) {
  private val appContext = context.applicationContext
  private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val handler = Handler(Looper.getMainLooper())
  private var listener: AMapLocationListener? = null
  private var option = AMapLocationClientOption()
  private val fixListener = LocationListener { fix -> deliver(fromFix(fix)) }

  init {
    if (!privacyShown || !privacyAgreed) {
      throw Exception("请先调用 updatePrivacyShow 和 updatePrivacyAgree")
    }
  }

  fun setLocationListener(listener: AMapLocationListener) {
    this.listener = listener
  }

  fun setLocationOption(option: AMapLocationClientOption) {
    this.option = option
  }

  fun startLocation() {
    stopLocation()
    handler.post(::locate)
  }

  fun stopLocation() {
    handler.removeCallbacksAndMessages(null)
    locationManager.removeUpdates(fixListener)
  }

  fun onDestroy() {
    stopLocation()
    listener = null
  }

  private fun locate() {
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
      .any { appContext.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    if (!granted) {
      deliver(failure(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限"))
      return
    }
    val fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
    if (fix != null) {
      deliver(fromFix(fix))
      return
    }
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, fixListener, Looper.getMainLooper())
    // This stub waits for a GPS fix for the option's HTTP timeout before it fails, while in AMap
    // that timeout bounds the network location request.
    handler.postDelayed({
      locationManager.removeUpdates(fixListener)
      deliver(failure(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "定位失败，GPS 当前没有定位结果"))
    }, option.httpTimeOut)
  }

  private fun deliver(location: AMapLocation) {
    handler.removeCallbacksAndMessages(null)
    locationManager.removeUpdates(fixListener)
    listener?.onLocationChanged(location)
    if (!option.onceLocation) {
      handler.postDelayed(::locate, option.interval)
    }
  }

  private fun failure(code: Int, info: String) = AMapLocation("lbs").apply {
    errorCode = code
    errorInfo = info
  }

  private fun fromFix(fix: Location) = AMapLocation(fix).apply {
    locationType = AMapLocation.LOCATION_TYPE_GPS
    // The fix's coordinates are kept as the device gave them but marked GCJ02, while AMap's client
    // converts them to GCJ-02 before reporting them.
    coordType = "GCJ02"
    if (option.needAddress) {
      val found = GeocodeSearch.regeocode(LatLonPoint(latitude, longitude), ADDRESS_RADIUS_METERS)
      address = found.formatAddress
      country = found.country
      province = found.province
      city = found.city
      cityCode = found.cityCode
      district = found.district
      adCode = found.adCode
      street = found.streetNumber?.street
      streetNum = found.streetNumber?.number
      poiName = found.pois.firstOrNull()?.title
    }
  }

  companion object {
    private const val ADDRESS_RADIUS_METERS = 200f
    private var privacyShown = false
    private var privacyAgreed = false

    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {
      privacyShown = isContains && isShow
    }

    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {
      privacyAgreed = isAgree
    }
  }
}
