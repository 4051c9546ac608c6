// Stand-in for Stripe Terminal's TerminalApplicationDelegate: the application hook that must run in
// Application.onCreate before Terminal.init.
package com.stripe.stripeterminal

import android.app.Application

object TerminalApplicationDelegate {
  @Volatile internal var application: Application? = null
    private set

  @JvmStatic
  fun onCreate(application: Application) {
    if (this.application !== application) Terminal.applicationCreated()
    this.application = application
  }
}
