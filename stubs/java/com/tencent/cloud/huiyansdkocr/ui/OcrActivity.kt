// Stand-in for the Tencent OCR SDK's scan screen (not served): "完成识别" finishes the scan, back
// cancels it.
package com.tencent.cloud.huiyansdkocr.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.tencent.cloud.huiyansdkocr.WbCloudOcrSDK

class OcrActivity : Activity() {
  private var completed = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(Button(this).apply {
      text = "完成识别"
      setOnClickListener {
        completed = true
        finish()
      }
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    WbCloudOcrSDK.getInstance().finish(completed)
  }
}
