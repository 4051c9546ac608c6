/*
 * Decides whether a payment intent reported by the server matches what the device expected and may
 * be acted on. `actionable` checks a server action against the expected one, and `matches` checks
 * the fields of a retrieved intent. Both reject any amount string that makes
 * `ProductionOperationEnvelope.amount` throw, and both reject any currency other than USD.
 */
package com.ixvitor.pos.local.device

object ProductionPaymentIntentPolicy {
    data class Action(
        val operationId: String,
        val amountAtomic: String,
        val currency: String,
        val paymentMethod: String,
        val intentId: String,
        val clientSecret: String,
    )

    /**
     * Every condition must hold, and the final data-class equality makes all six server fields
     * equal the expected ones, so the checks on `expected` also bind `server`. For example,
     * intentId "pi_abc" needs a clientSecret that begins with "pi_abc_secret_".
     */
    fun actionable(
        expected: Action,
        server: Action,
        status: String,
    ): Boolean =
        status in setOf("created", "awaiting_payment_method") &&
            server.clientSecret.isNotEmpty() &&
            expected.currency == "USD" &&
            expected.paymentMethod in setOf("card", "tap", "wechat_pay") &&
            PAYMENT_INTENT_ID.matches(expected.intentId) &&
            expected.clientSecret.startsWith("${expected.intentId}_secret_") &&
            try {
                /**
                 * The parsed value is discarded; only whether parsing throws matters here.
                 */
                expectedAmount(expected.amountAtomic)
                true
            } catch (e: Exception) {
                false
            } &&
            expected == server

    fun expectedAmount(value: String): Long = ProductionOperationEnvelope.amount(value)

    fun matches(
        expectedId: String,
        expectedAmountAtomic: String,
        expectedCurrency: String,
        expectedMethod: String,
        intentId: String?,
        intentAmount: Long,
        intentCurrency: String?,
        livemode: Boolean,
        methodTypes: Set<String>,
    ): Boolean {
        val expectedAmount = try {
            expectedAmount(expectedAmountAtomic)
        } catch (e: Exception) {
            return false
        }
        // "card" and "tap" both map to CARD_PRESENT, and an unknown method rejects the intent
        // before any other check runs.
        val methodType = when (expectedMethod) {
            "card", "tap" -> "CARD_PRESENT"
            "wechat_pay" -> "WECHAT_PAY"
            else -> return false
        }
        // The expected currency must be uppercase "USD" while the intent's must be lowercase
        // "usd". methodTypes must be exactly the one-element set, so {CARD_PRESENT, WECHAT_PAY}
        // fails.
        return PAYMENT_INTENT_ID.matches(expectedId) &&
            intentId == expectedId &&
            expectedCurrency == "USD" &&
            intentCurrency == "usd" &&
            livemode &&
            intentAmount == expectedAmount &&
            methodTypes == setOf(methodType)
    }

    /**
     * `matches` needs the whole string to fit, so "pi_" alone or an id containing further
     * underscores is rejected.
     */
    private val PAYMENT_INTENT_ID = Regex("pi_[A-Za-z0-9]+")
}
