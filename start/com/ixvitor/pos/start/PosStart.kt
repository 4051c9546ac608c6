// The start: runs the app under Robolectric (MainApplication from the manifest, MainActivity resumed, vendor servers,
// keystore, browser) and the JavaScript bundle given as the first argument; exits non-zero if the bundle throws.
package com.ixvitor.pos.start

import android.view.WindowManager
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.runtime.JSRuntime
import com.ixvitor.pos.local.R
import com.stripe.stripeterminal.TerminalApplicationDelegate
import expo.modules.ApplicationLifecycleDispatcher
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * JUnitCore runs Bundle so Robolectric's runner builds the sandbox; JUnit makes the test class
 * itself, so the bundle path travels as the pos.bundle system property.
 */
object PosStart {
  @JvmStatic fun main(args: Array<String>) {
    require(args.size == 1 && args[0].isNotBlank()) { "usage: PosStart <bundle.js>" }
    // The path is made absolute here, against the directory the program was started in.
    System.setProperty("pos.bundle", File(args[0]).absolutePath)
    val result = JUnitCore().run(Bundle::class.java)
    for (failure in result.failures) {
      val error = failure.exception
      // Assertion failures, including a failed bundle, print only their message; other errors
      // print a full stack trace.
      if (error is AssertionError) System.err.println(error.message) else error.printStackTrace()
    }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }

  @RunWith(RobolectricTestRunner::class)
  class Bundle {
    @Test fun run() {
      val app = PosHost.launch()
      val activity = app.activity
      println("MainApplication.onCreate: terminal initialised ${TerminalApplicationDelegate.application === activity.application}, React Native loaded " +
        "(${ReactNativeApplicationEntryPoint.loadedReleaseLevel}), Expo dispatched ${ApplicationLifecycleDispatcher.createdApplication === activity.application}")
      println("MainActivity: ${activity.lifecycle.currentState}, theme AppTheme ${activity.themeResId == R.style.AppTheme}, " +
        "keep screen on ${activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0}")
      val bundle = File(System.getProperty("pos.bundle"))
      try {
        // A bundle still unsettled after 30 minutes fails with IllegalStateException from
        // idleUntil, reported with its stack trace.
        app.runJs(bundle.readText(), bundle.name, Duration.ofMinutes(30))
      } catch (error: JSRuntime.JavaScriptError) {
        // Turns a script error into one line, with its code appended in brackets when it has one.
        throw AssertionError("Bundle failed: ${error.message}" + (error.code?.let { " [code $it]" } ?: ""))
      }
    }
  }
}
