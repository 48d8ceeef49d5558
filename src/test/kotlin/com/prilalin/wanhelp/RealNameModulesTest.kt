/*
 * Drives the face verification and ID card OCR modules through their SDK screens: a call opens the
 * screen and stays pending, tapping the finish text resolves it with the order number, back
 * rejects it as a user cancel, and a second call meanwhile is refused as busy. Private helpers of
 * the face module are reached by reflection to check how SDK errors become a cancel flag or a
 * message.
 */
package com.prilalin.wanhelp

import com.facebook.react.bridge.ReadableMap
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity
import com.tencent.cloud.huiyansdkocr.ui.OcrActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealNameModulesTest {
  private val harness = AppHarness().apply { start() }
  private val faceTicket = mapOf(
    "faceId" to "face-0123456789abcdef", "orderNo" to "order-42", "appId" to "IDA0001", "version" to "1.0.0",
    "nonce" to "nonce-0123456789abcdef", "userId" to "user-7", "sign" to "sign-0123456789abcdef", "licence" to "licence-text",
  )
  /**
   * OCR needs neither faceId nor licence, so its ticket drops both.
   */
  private val ocrTicket = faceTicket - "faceId" - "licence"

  @Test
  fun faceVerification() {
    val verified = harness.call("TencentFaceModule", "startMainlandFaceVerify", faceTicket + ("appEnv" to "prod"), waitMs = 0)
    assertEquals("MAINLAND_FACE_BUSY", harness.call("TencentFaceModule", "startMainlandFaceVerify", faceTicket).code)
    assertTrue(harness.top is FaceVerifyActivity)
    harness.tap("完成认证")
    val result = verified.value as ReadableMap
    assertTrue(result.getBoolean("success"))
    assertEquals("order-42", result.getString("orderNo"))
    assertTrue(harness.top is MainActivity)

    val cancelled = harness.call("TencentFaceModule", "startMainlandFaceVerify", faceTicket, waitMs = 0)
    harness.back()
    assertEquals("MAINLAND_FACE_USER_CANCEL", cancelled.code)

    // Each field in turn is set to a single space, so blank counts as missing for every one of
    // them.
    for (field in faceTicket.keys) {
      assertEquals(field, "MAINLAND_FACE_INVALID_TICKET", harness.call("TencentFaceModule", "startMainlandFaceVerify", faceTicket + (field to " ")).code)
    }
    // Finishing the foreground activity first is what turns the same ticket into ACTIVITY_MISSING.
    harness.top!!.finish()
    harness.settle()
    assertEquals("MAINLAND_FACE_ACTIVITY_MISSING", harness.call("TencentFaceModule", "startMainlandFaceVerify", faceTicket).code)
  }

  @Test
  fun idCardOcr() {
    val scanned = harness.call("TencentOcrModule", "startMainlandIdCardOcr", ocrTicket, waitMs = 0)
    assertEquals("MAINLAND_OCR_BUSY", harness.call("TencentOcrModule", "startMainlandIdCardOcr", ocrTicket).code)
    assertTrue(harness.top is OcrActivity)
    harness.tap("完成识别")
    assertEquals("order-42", (scanned.value as ReadableMap).getString("orderNo"))

    // keyLicence is accepted as an extra, while sign is required.
    val cancelled = harness.call("TencentOcrModule", "startMainlandIdCardOcr", ocrTicket + ("keyLicence" to "key"), waitMs = 0)
    harness.back()
    assertEquals("MAINLAND_OCR_USER_CANCEL", cancelled.code)
    assertEquals("MAINLAND_OCR_INVALID_TICKET", harness.call("TencentOcrModule", "startMainlandIdCardOcr", ocrTicket - "sign").code)
  }

  @Test
  fun faceErrorsMapToCancelOrMessage() {
    // isCancelError and resolveErrorMessage are private top-level functions, so the test reaches
    // them as statics of TencentFaceModuleKt with a null receiver.
    val helpers = Class.forName("com.prilalin.wanhelp.rn_packages.face.TencentFaceModuleKt")
    fun isCancel(error: WbFaceError?) = helpers.getDeclaredMethod("isCancelError", WbFaceError::class.java)
      .apply { isAccessible = true }.invoke(null, error) as Boolean
    fun message(error: WbFaceError?) = helpers.getDeclaredMethod("resolveErrorMessage", WbFaceError::class.java)
      .apply { isAccessible = true }.invoke(null, error) as String

    // A cancel is the code 41000, or quit or cancel wording in either of the last two fields; a
    // comparison failure and null are not cancels.
    assertTrue(isCancel(WbFaceError("d", "41000", null, null)))
    assertTrue(isCancel(WbFaceError("d", "1", "User Quit", null)))
    assertTrue(isCancel(WbFaceError("d", "1", null, "用户取消")))
    assertFalse(isCancel(WbFaceError("d", "66660011", "比对失败", "相似度不足")))
    assertFalse(isCancel(null))
    // The third field is preferred and the fourth is used when it is blank; null gives a fixed
    // fallback text.
    assertEquals("比对失败", message(WbFaceError("d", "1", "比对失败", "相似度不足")))
    assertEquals("相似度不足", message(WbFaceError("d", "1", " ", "相似度不足")))
    assertEquals("人脸认证暂不可用，请稍后再试", message(null))
  }
}
