// Stand-in for the Tencent face SDK's result classes (the SDK is not served).
package com.tencent.cloud.huiyansdkface.facelight.api.result

class WbFaceError(val domain: String?, val code: String?, val desc: String?, val reason: String?) {
  companion object {
    const val WBFaceErrorDomainParams = "WBFaceErrorDomainParams"
    const val WBFaceErrorDomainNativeProcess = "WBFaceErrorDomainNativeProcess"
    const val WBFaceErrorCodeUserCancle = "41000"
  }
}

class WbFaceVerifyResult(
  val isSuccess: Boolean,
  val orderNo: String?,
  val sign: String?,
  val liveRate: String?,
  val similarity: String?,
  val error: WbFaceError?,
)
