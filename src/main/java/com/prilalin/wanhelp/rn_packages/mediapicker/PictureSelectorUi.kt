package com.prilalin.wanhelp.rn_packages.mediapicker

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.luck.picture.lib.basic.IBridgeViewLifecycle
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.prilalin.wanhelp.R

/**
 * The picker's image engine, on Glide.
 */
internal object PictureSelectorGlideEngine : ImageEngine {
  override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
    Glide.with(imageView).load(url).centerCrop().into(imageView)
  }

  /** Drops Glide's memory cache once the picker is gone or failed. */
  fun trimMemory(context: Context) {
    Glide.get(context).clearMemory()
  }
}

/**
 * Lays the picker's views out inside the system bars.
 */
internal object PictureSelectorInsetsLifecycle : IBridgeViewLifecycle {
  override fun onViewCreated(fragment: Fragment, view: View, savedInstanceState: Bundle?) {
    ViewCompat.setOnApplyWindowInsetsListener(view) { target, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      target.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      insets
    }
    ViewCompat.requestApplyInsets(view)
  }

  override fun onDestroy(fragment: Fragment) = Unit
}

/**
 * Selected items are numbered on the selected-count badge.
 */
internal fun createPictureSelectorActionStyle(): PictureSelectorStyle {
  return PictureSelectorStyle().apply {
    setSelectMainStyle(SelectMainStyle().apply {
      setSelectNumberStyle(true)
      setSelectBackground(R.drawable.bg_picture_selector_selected_count)
    })
  }
}
