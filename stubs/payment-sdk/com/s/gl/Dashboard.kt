// Stand-in for the payment SDK's transaction data: the card's (As()), the terminal's (Dashboard())
// and the results' (Build()) data stores.
package com.s.gl

class Dashboard(private val card: Stripe, private val terminal: Stripe, private val results: Stripe) {
    fun As(): Stripe = card

    fun Dashboard(): Stripe = terminal

    fun Build(): Stripe = results
}
