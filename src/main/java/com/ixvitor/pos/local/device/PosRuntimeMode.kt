/*
 * Wraps Tap to Pay process detection and Stripe Terminal startup, and supplies fixed settings:
 * production is decided by the exact package name, the OAuth callback is a constant URI, and no
 * extra native modules are added.
 */
package com.ixvitor.pos.local.device

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.stripe.stripeterminal.TerminalApplicationDelegate
import com.stripe.stripeterminal.taptopay.TapToPay

object PosRuntimeMode {
  fun isTapToPayProcess() = TapToPay.isInTapToPayProcess()

  fun initializeTerminal(application: Application) {
    TerminalApplicationDelegate.onCreate(application)
  }

  fun isProduction(context: Context) = context.packageName == "com.ixvitor.pos"

  fun callback() = "com.ixvitor.pos.production://oauth/callback"

  fun extraModules(context: ReactApplicationContext): List<NativeModule> = emptyList()
}
