// Stand-in for the Tencent face SDK's verification screen (not served): "完成认证" finishes the
// verification, back cancels it.
package com.tencent.cloud.huiyansdkface.facelight.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk

class FaceVerifyActivity : Activity() {
  private var completed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(Button(this).apply {
      text = "完成认证"
      setOnClickListener {
        completed = true
        finish()
      }
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    WbCloudFaceVerifySdk.getInstance().finish(completed)
  }
}
