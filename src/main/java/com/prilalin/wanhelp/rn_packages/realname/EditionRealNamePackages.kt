/*
 * Returns the React packages for OCR, face verification and mainland authentication as one list,
 * in this order, for callers to register together.
 */
package com.prilalin.wanhelp.rn_packages.realname

import com.facebook.react.ReactPackage
import com.prilalin.wanhelp.rn_packages.face.TencentFacePackage
import com.prilalin.wanhelp.rn_packages.mainlandauth.TencentMainlandAuthPackage
import com.prilalin.wanhelp.rn_packages.tencentocr.TencentOcrPackage

object EditionRealNamePackages {
  fun createEditionPackages(): List<ReactPackage> = listOf(
    TencentOcrPackage(),
    TencentFacePackage(),
    TencentMainlandAuthPackage(),
  )
}
