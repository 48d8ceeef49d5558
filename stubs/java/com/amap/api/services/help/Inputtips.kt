// Stand-in for the AMap search SDK's input tips (not served), over the shipped place data.
package com.amap.api.services.help

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places
import com.amap.api.services.core.ServiceSettings

class InputtipsQuery(val keyword: String, val city: String?) {
  var location: LatLonPoint? = null
}

class Tip internal constructor(
  val poiID: String,
  val name: String,
  val address: String,
  val district: String,
  val adcode: String,
  val typeCode: String,
  val point: LatLonPoint?,
)

class Inputtips(context: Context, private val query: InputtipsQuery) {
  private var listener: InputtipsListener? = null

  init {
    ServiceSettings.checkPrivacy()
  }

  fun interface InputtipsListener {
    fun onGetInputtips(tips: List<Tip>?, resultCode: Int)
  }

  fun setInputtipsListener(listener: InputtipsListener) {
    this.listener = listener
  }

  /** Places whose name, address or type holds the keyword, those in the query's city first. */
  fun requestInputtipsAsyn() {
    // The location is only checked for range here and takes no part in ranking, while AMap's
    // service puts tips near it first.
    if (query.keyword.isBlank() || query.location?.isValid() == false) {
      Places.answer { listener?.onGetInputtips(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER) }
      return
    }
    val tips = Places.all
      .filter { it.matches(query.keyword) }
      .sortedBy { !it.inCity(query.city) }
      .take(MAX_TIPS)
      .map { Tip(it.id, it.name, it.address, it.region, it.adcode, it.typeCode, it.point) }
    Places.answer { listener?.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS) }
  }

  private companion object {
    const val MAX_TIPS = 10
  }
}
