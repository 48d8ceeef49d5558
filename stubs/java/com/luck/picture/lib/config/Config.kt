// Stand-in for PictureSelector's media type and selection mode constants (PictureSelector is not served).
package com.luck.picture.lib.config

object SelectMimeType {
  const val TYPE_ALL = 0
  const val TYPE_IMAGE = 1
  const val TYPE_VIDEO = 2

  fun ofAll() = TYPE_ALL

  fun ofImage() = TYPE_IMAGE

  fun ofVideo() = TYPE_VIDEO
}

object SelectModeConfig {
  const val SINGLE = 1
  const val MULTIPLE = 2
}
