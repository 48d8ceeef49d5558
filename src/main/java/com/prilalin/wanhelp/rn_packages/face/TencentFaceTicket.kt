/*
 * Holds the eight trimmed, non-blank strings that readTicket reads and the SDK input uses.
 */
package com.prilalin.wanhelp.rn_packages.face

internal data class TencentFaceTicket(
  val faceId: String,
  val orderNo: String,
  val appId: String,
  val version: String,
  val nonce: String,
  val userId: String,
  val sign: String,
  val licence: String
)
