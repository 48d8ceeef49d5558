package com.prilalin.wanhelp.rn_packages.mediapicker

/**
 * How many files the picker lets the user choose. exclusiveMixed means images or videos but not
 * both, each type with its own limit.
 */
internal data class PictureSelectorSelectionLimits(
  val totalSelectionLimit: Int,
  val maxSelectCount: Int,
  val maxVideoSelectCount: Int,
  val exclusiveMixed: Boolean
)

/**
 * "image" and "video" use their own type's limit. "all" mixes both types up to maxCount in total,
 * at most maxVideoCount of them videos, unless the policy is "exclusive": then the user picks
 * either up to maxImageCount images or up to maxVideoCount videos. Limits below 1 become 1.
 */
internal fun resolvePictureSelectorSelectionLimits(
  mediaType: String,
  maxCount: Int,
  maxImageCount: Int,
  maxVideoCount: Int,
  mixedSelectionPolicy: String
): PictureSelectorSelectionLimits {
  val total = maxCount.coerceAtLeast(1)
  val images = maxImageCount.coerceAtLeast(1)
  val videos = maxVideoCount.coerceAtLeast(1)
  return when (mediaType) {
    "video" -> PictureSelectorSelectionLimits(videos, videos, videos, exclusiveMixed = false)
    "all" -> if (mixedSelectionPolicy == "exclusive") {
      PictureSelectorSelectionLimits(maxOf(images, videos), images, videos, exclusiveMixed = true)
    } else {
      PictureSelectorSelectionLimits(total, total, minOf(videos, total), exclusiveMixed = false)
    }
    else -> PictureSelectorSelectionLimits(images, images, 0, exclusiveMixed = false)
  }
}
