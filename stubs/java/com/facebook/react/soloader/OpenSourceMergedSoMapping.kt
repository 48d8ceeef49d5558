// Stand-in for React Native's merged-library mapping, on the real SoLoader's ExternalSoMapping.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(input: String): String = input

  override fun invokeJniOnload(libraryName: String) = Unit
}
