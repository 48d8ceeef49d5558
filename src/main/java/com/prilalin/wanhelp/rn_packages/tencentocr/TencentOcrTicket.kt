package com.prilalin.wanhelp.rn_packages.tencentocr

/** 腾讯 OCR 票据。 */
internal data class TencentOcrTicket(
  val orderNo: String,
  val openApiAppId: String,
  val openApiAppVersion: String,
  val openApiNonce: String,
  val openApiUserId: String,
  val openApiSign: String,
  val keyLicence: String?,
)
