/*
 * Sets up the React Native host: it builds the package list from the autolinked packages plus the
 * app's own native modules. In onCreate it hooks in the privacy-consent lifecycle listener and
 * restores Tencent push click handling, then loads native libraries and the new-architecture entry
 * point. The Tencent ASR package is added only when its class can be found and built at runtime.
 */
package com.prilalin.wanhelp

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.prilalin.wanhelp.privacy.PostPrivacyConsentSdkInitializer
import com.prilalin.wanhelp.rn_packages.realname.EditionRealNamePackages

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // Autolinked packages come first, and the list is copied into a mutable one so the app's
          // own packages can be appended after them.
          val packages: MutableList<ReactPackage> =
              PackageList(this).packages.toMutableList()
          packages.add(MyBridgePackage())
          packages.addAll(EditionRealNamePackages.createEditionPackages())
          packages.add(TencentCosPackage())
          packages.add(RNXgPushPackage())
          // Found by reflection, so a build without that class still starts, and any failure
          // simply leaves the package out.
          createTencentAsrPackageOrNull()?.let(packages::add)

          packages.add(GetmeMiniappPackage().also { it.setPayProtocolAdapter(getmeMiniappPayAdapter) })

          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = BuildConfig.IS_NEW_ARCHITECTURE_ENABLED
        override val isHermesEnabled: Boolean = BuildConfig.IS_HERMES_ENABLED
      }

  private val getmeMiniappPayAdapter: GetmeMiniappPackage.PayProtocolAdapter? = null

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * attach runs first so the resumed activity is tracked before any consent flow.
   * prepareTencentPushNotificationClick does nothing unless consent was already stored on an
   * earlier run.
   */
  override fun onCreate() {
    super.onCreate()
    PostPrivacyConsentSdkInitializer.attach(this)
    PostPrivacyConsentSdkInitializer.prepareTencentPushNotificationClick(this)
    // SoLoader must be initialised before DefaultNewArchitectureEntryPoint.load, which loads
    // native libraries through it.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }

  private fun createTencentAsrPackageOrNull(): ReactPackage? {
    return try {
      val packageClass =
          Class.forName(
              "com.prilalin.wanhelp.rn_packages.tencentasr.TencentAsrPackage"
          )
      // Needs a public no-argument constructor. A class that is not a ReactPackage fails the cast,
      // and that is caught like any other failure.
      packageClass.getDeclaredConstructor().newInstance() as ReactPackage
    } catch (_: Throwable) {
      null
    }
  }
}
