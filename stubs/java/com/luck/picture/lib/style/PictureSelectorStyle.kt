// Stand-in for PictureSelector's UI style (PictureSelector is not served).
package com.luck.picture.lib.style

class SelectMainStyle {
  internal var selectNumberStyle = false
  internal var selectBackground = 0

  /** Numbers the selected items instead of ticking them. */
  fun setSelectNumberStyle(numberStyle: Boolean) {
    selectNumberStyle = numberStyle
  }

  /** The drawable behind a selected item's badge. */
  fun setSelectBackground(resId: Int) {
    selectBackground = resId
  }
}

class PictureSelectorStyle {
  internal var selectMainStyle = SelectMainStyle()

  fun setSelectMainStyle(style: SelectMainStyle) {
    selectMainStyle = style
  }
}
