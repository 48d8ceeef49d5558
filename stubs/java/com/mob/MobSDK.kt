// Stand-in for MobSDK (not served): it keeps the privacy policy grant that the app gives it.
package com.mob

object MobSDK {
  @Volatile
  var policyGranted: Boolean = false
    private set

  @JvmStatic
  fun submitPolicyGrantResult(granted: Boolean) {
    policyGranted = granted
  }
}
