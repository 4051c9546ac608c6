// Stand-in for Stripe Terminal's com.stripe.stripeterminal.log.LogLevel (the levels the app passes to Terminal.init).
package com.stripe.stripeterminal.log

enum class LogLevel { NONE, ERROR, VERBOSE }
