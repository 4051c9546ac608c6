// Stand-in for the payment SDK's transaction step: one piece of work run on the transaction's context.
package com.s.ed

interface SDKs {
    fun As(stripe: Stripe): Any
}
