// The start's harness: the phone around the app under Robolectric (keystore, vendor servers, a browser, granted
// permissions) and MainActivity resumed through the React Native stand-in host.
package com.ixvitor.pos.start

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.runtime.ReactHostImpl
import com.ixvitor.pos.local.MainActivity
import example.keystore.AndroidKeyStoreProvider
import example.vendor.VendorServers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PosHost {
  const val BROWSER = "com.android.browser"

  /** Call inside a Robolectric test: MainApplication has been made from the manifest; this resumes MainActivity. */
  fun launch(): PosApp {
    AndroidKeyStoreProvider.install()
    VendorServers.start()
    val application = RuntimeEnvironment.getApplication()
    // Only these four are granted; PosApp answers any other requested permission as denied.
    shadowOf(application).grantPermissions(
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_CONNECT
    )
    installBrowser()
    val host = (application as ReactApplication).reactHost as ReactHostImpl
    // PosApp is made before the activity starts so its event observer already sees events sent
    // during start-up.
    val app = PosApp(host)
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(application, MainActivity::class.java.name)
    // setup() takes MainActivity through create, start and resume; the controller is assigned only
    // afterwards, so PosApp.activity is usable once launch returns.
    app.controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    shadowOf(Looper.getMainLooper()).idle()
    return app
  }

  private fun installBrowser() {
    val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packages.installPackage(PackageInfo().apply { packageName = BROWSER })
    val browser = ComponentName(BROWSER, "$BROWSER.BrowserActivity")
    // The activity must be registered before intent filters can be attached to it.
    packages.addActivityIfNotPresent(browser)
    packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_BROWSER) })
    // This filter makes an https VIEW intent resolve to BROWSER, the package PosApp.playBrowser
    // answers for.
    packages.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
      addCategory(Intent.CATEGORY_DEFAULT)
      addCategory(Intent.CATEGORY_BROWSABLE)
      addDataScheme("http")
      addDataScheme("https")
    })
  }
}
