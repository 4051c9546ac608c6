/*
 * Launches the app through PosHost under Robolectric and checks four things. Start-up reached the
 * terminal delegate, the React Native loader and the Expo lifecycle dispatcher. MainActivity is
 * resumed with AppTheme and the keep-screen-on flag. JavaScript run in the app reaches both native
 * modules, with console.log going to the onLog handler.
 */
package com.ixvitor.pos.start

import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.ixvitor.pos.local.R
import com.stripe.stripeterminal.TerminalApplicationDelegate
import expo.modules.ApplicationLifecycleDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startRunsTheAppAndABundleReachesBothModules() {
    val app = PosHost.launch()
    val activity = app.activity
    assertTrue(TerminalApplicationDelegate.application === activity.application)
    assertNotNull(ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertTrue(ApplicationLifecycleDispatcher.createdApplication === activity.application)
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    val logged = mutableListOf<String>()
    app.onLog { logged += it }
    // The object literal is wrapped in parentheses so JavaScript reads it as the script's final
    // expression rather than as a block; that value is what runJs returns, here a Map of maps.
    val result = app.runJs(
      """
      var auth = NativeModules.IxvitorPosAuth.getRuntime();
      var pos = NativeModules.IxvitorProductionPos.getRuntime();
      var refused;
      try { NativeModules.IxvitorPosAuth.readAuthState('no-such-operator'); } catch (e) { refused = e.code; }
      console.log('issuer', auth.issuer, [1, 2]);
      ({ auth: auth, pos: pos, refused: refused })
      """.trimIndent()
    ) as Map<*, *>
    assertEquals("https://auth.vendor.example", (result["auth"] as Map<*, *>)["issuer"])
    assertEquals("https://api.vendor.example", (result["pos"] as Map<*, *>)["apiOrigin"])
    assertEquals(app.call("IxvitorPosAuth", "getRuntime"), result["auth"])
    assertTrue((result["refused"] as String).isNotEmpty())
    // console.log joins its arguments with spaces and prints the array as [1,2]; the script logs
    // once, after the handler was set, so exactly one line is expected.
    assertEquals(listOf("issuer https://auth.vendor.example [1,2]"), logged)
  }
}
