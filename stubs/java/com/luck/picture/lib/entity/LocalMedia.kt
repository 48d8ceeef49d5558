// Stand-in for PictureSelector's LocalMedia (PictureSelector is not served): one chosen file.
package com.luck.picture.lib.entity

class LocalMedia(
  val availablePath: String,
  val mimeType: String,
  val fileName: String,
  val size: Long,
  val width: Int,
  val height: Int,
  val duration: Long,
) {
  val isVideo: Boolean get() = mimeType.startsWith("video/")
}
