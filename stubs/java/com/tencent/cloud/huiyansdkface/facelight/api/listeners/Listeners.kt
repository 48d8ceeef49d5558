// Stand-in for the Tencent face SDK's listeners (the SDK is not served).
package com.tencent.cloud.huiyansdkface.facelight.api.listeners

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult

interface WbCloudFaceVerifyLoginListener {
  fun onLoginSuccess()
  fun onLoginFailed(error: WbFaceError?)
}

fun interface WbCloudFaceVerifyResultListener {
  fun onFinish(result: WbFaceVerifyResult?)
}
