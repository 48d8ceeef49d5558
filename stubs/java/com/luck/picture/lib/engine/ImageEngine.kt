// Stand-in for PictureSelector's ImageEngine (PictureSelector is not served): draws the grid images.
package com.luck.picture.lib.engine

import android.content.Context
import android.widget.ImageView

interface ImageEngine {
  fun loadGridImage(context: Context, url: String, imageView: ImageView)
}
