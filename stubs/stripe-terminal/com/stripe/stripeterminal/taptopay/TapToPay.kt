// Stand-in for Stripe Terminal's Tap to Pay module entry point (com.stripe.stripeterminal.taptopay.TapToPay):
// tells whether this process is the dedicated Tap to Pay process.
package com.stripe.stripeterminal.taptopay

import android.app.Application

class TapToPay {
  companion object {
    /** The SDK runs its card reading in a process of its own, named after the app's package. */
    private const val PROCESS_SUFFIX = ":stripetaptopay"

    @JvmStatic
    fun isInTapToPayProcess(): Boolean = Application.getProcessName().orEmpty().endsWith(PROCESS_SUFFIX)
  }
}
