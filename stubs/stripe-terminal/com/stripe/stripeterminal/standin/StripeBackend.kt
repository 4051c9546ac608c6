// Stand-in for Stripe's payment service: the one in-memory store that the POS API server stand-in
// (issuing connection tokens, creating PaymentIntents) and the Terminal SDK stand-in (checking tokens,
// retrieving and processing PaymentIntents) share within one run.
package com.stripe.stripeterminal.standin

import java.math.BigInteger
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object StripeBackend {
  class Intent(
    val id: String,
    val clientSecret: String,
    val amount: Long,
    val currency: String,
    val metadata: Map<String, String>,
  ) {
    /** The service is live; Terminal PaymentIntents take cards presented on a reader. */
    val livemode = true
    val paymentMethodTypes = listOf("card_present")
    @Volatile var status: String = "requires_payment_method"
    @Volatile var chargeId: String? = null
  }

  private val random = SecureRandom()
  private val tokens = ConcurrentHashMap.newKeySet<String>()
  private val intents = ConcurrentHashMap<String, Intent>()

  // Stripe ids are letters and digits after their prefix.
  private fun random(prefix: String) = prefix + BigInteger(144, random).toString(36)

  fun issueConnectionToken(): String = random("pst_").also(tokens::add)

  /** A token is good for one connection, as Stripe's are. */
  fun redeemConnectionToken(token: String): Boolean = tokens.remove(token)

  fun createPaymentIntent(amount: Long, currency: String, metadata: Map<String, String>): Intent {
    val id = random("pi_")
    // Stripe keeps currency codes in lower case.
    return Intent(id, id + "_secret_" + random(""), amount, currency.lowercase(), metadata).also { intents[id] = it }
  }

  fun paymentIntent(id: String): Intent? = intents[id]

  fun byClientSecret(secret: String): Intent? = intents[secret.substringBefore("_secret_")]?.takeIf { it.clientSecret == secret }

  /** Collects and confirms a PaymentIntent on the reader: it succeeds once, with a charge. */
  fun process(intent: Intent): Intent = synchronized(intent) {
    check(intent.status == "requires_payment_method")
    intent.status = "succeeded"
    intent.chargeId = random("ch_")
    intent
  }

  fun cancel(intent: Intent) = synchronized(intent) {
    if (intent.status == "requires_payment_method") intent.status = "canceled"
  }
}
