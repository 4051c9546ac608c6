/*
 * Builds the Stripe terminal SDK and the Android reader device; sdk throws ClassCastException
 * unless given a ReactApplicationContext.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

object PosProductionFactory {
  fun sdk(context: Context): ProductionTerminalSdk = StripeProductionTerminalSdk(context as ReactApplicationContext)

  fun device(context: ReactApplicationContext): ProductionReaderDevice = AndroidProductionReaderDevice(context)
}
