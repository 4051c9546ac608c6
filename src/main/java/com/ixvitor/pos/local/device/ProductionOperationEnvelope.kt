/*
 * Validates payment and refund requests, reserves them with retry-safe operation ids, and decides
 * when a current operation may retire or a cashier may detach. A reservation either returns the
 * stored original for a retried id or mints a new one through the caller's newId supplier.
 * cashierDetach builds on requireRetirable and requireRefundArchive to choose whether a refund
 * must be kept. Every rejection surfaces as an IllegalArgumentException from require, usually
 * carrying a short code message.
 */
package com.ixvitor.pos.local.device

/** Retry-envelope and archive-retirement rules for the production payment boundary. */
object ProductionOperationEnvelope {

    /**
     * Both lists must hold exactly 11 entries with a non-empty first entry, and the last ten must
     * match in order; the first entries may differ, so ["a", x…] matches ["b", x…].
     */
    fun archiveActorMatches(saved: List<String>, current: List<String>): Boolean =
        saved.size == 11 && current.size == 11 &&
            saved.first().isNotEmpty() && current.first().isNotEmpty() &&
            saved.drop(1) == current.drop(1)

    data class Authority(
        val authorizationId: String, val version: Long,
        val paymentMethodConfigurationId: String,
        val mode: String = "daily",
    )

    data class PaymentInput(
        val scopeIdentity: String, val amountAtomic: String, val currency: String,
        val paymentMethod: String, val authority: Authority?,
    )

    data class RefundInput(
        val paymentOperationId: String,
        val scopeIdentity: String,
        val amountAtomic: String,
        val currency: String,
    )

    data class Payment(val operationId: String, val input: PaymentInput)

    data class Refund(val refundOperationId: String, val input: RefundInput)

    data class CashierDetach(val preserveRefund: Boolean)

    fun amount(value: String): Long {
        // Accepts one to eight digits with no leading zero, so 1..99,999,999; "0", "007" and "-5"
        // fail, and toLong cannot overflow.
        require(Regex("[1-9][0-9]{0,7}").matches(value)) { "AMOUNT_INVALID" }
        return value.toLong()
    }

    fun validate(input: PaymentInput) {
        amount(input.amountAtomic)
        require(input.scopeIdentity.isNotEmpty() && input.currency == "USD" &&
            input.paymentMethod in setOf("card", "tap", "wechat_pay", "alipay", "crypto"))
        if (input.authority == null) {
            // Without an authority only the exact string "100" passes, so "100" is allowed but
            // "0100" or "250" are not.
            require(input.amountAtomic == "100")
        } else {
            require(
                input.authority.mode in setOf("daily", "shared") &&
                    input.authority.authorizationId.isNotEmpty() &&
                    input.authority.version > 0 &&
                    input.authority.paymentMethodConfigurationId.isNotEmpty(),
            )
        }
    }

    /** A disconnected caller retries only its durable original; fresh intent needs a fresh id. */
    fun reservePayment(
        existingId: String?, existing: Payment?,
        input: PaymentInput, newId: () -> String,
    ): Payment {
        validate(input)
        // A retry must present a stored payment with the same id and an equal input; data-class
        // equality also compares the authority. The stored payment is returned unchanged, and
        // newId is never called.
        if (existingId != null) {
            requireNotNull(existing) { "ORIGINAL_REQUEST_MISSING" }
            require(existing.operationId == existingId && existing.input == input) {
                "PAYMENT_REQUEST_CONFLICT"
            }
            return existing
        }
        // A fresh reservation must not come with a stored payment; this check fails without a
        // message code.
        require(existing == null)
        return Payment(newId(), input)
    }

    fun reserveRefund(
        existingId: String?, existing: Refund?,
        input: RefundInput, newId: () -> String,
    ): Refund {
        // Only the refund's own amount format is checked here; the cap against the parent amount
        // lives in requireRefundArchive.
        amount(input.amountAtomic)
        require(
            input.paymentOperationId.isNotEmpty() &&
                input.scopeIdentity.isNotEmpty() && input.currency == "USD",
        )
        // Same retry rule as reservePayment: an equal stored refund is returned, a differing one
        // fails with REFUND_REQUEST_CONFLICT.
        if (existingId != null) {
            requireNotNull(existing) { "ORIGINAL_REQUEST_MISSING" }
            require(existing.refundOperationId == existingId && existing.input == input) {
                "REFUND_REQUEST_CONFLICT"
            }
            return existing
        }
        require(existing == null)
        return Refund(newId(), input)
    }

    /** Only a terminal operation can retire. */
    fun requireRetirable(
        currentId: String?, expectedId: String,
        paymentStatus: String, verifiedRejection: Boolean, refundStatus: String?,
    ) {
        // The id check runs first, so a changed operation reports CURRENT_OPERATION_CHANGED even
        // when its status would also fail.
        require(currentId == expectedId) { "CURRENT_OPERATION_CHANGED" }
        require(
            paymentStatus in setOf("succeeded", "canceled") ||
                (paymentStatus == "rejected" && verifiedRejection),
        ) { "PAYMENT_UNRESOLVED" }
        // A null refund status means no refund to resolve and passes.
        require(refundStatus == null || refundStatus in setOf("succeeded", "failed")) {
            "REFUND_UNRESOLVED"
        }
    }

    /** A failed refund lookup on a paid parent may leave the refund outcome uncertain. */
    fun refundLookupMayRemainUncertain(paymentStatus: String, errorCode: String): Boolean {
        // Only a succeeded parent qualifies; a canceled or rejected parent returns false for any
        // error code.
        return paymentStatus == "succeeded" &&
            errorCode in setOf("ORIGINAL_OPERATION_NOT_FOUND", "HTTP_OUTCOME_UNKNOWN")
    }

    fun requireRefundArchive(
        refund: Refund, expectedRefundId: String, parentId: String,
        scopeIdentity: String, parentAmountAtomic: String,
    ) {
        require(
            refund.refundOperationId == expectedRefundId &&
                refund.input.paymentOperationId == parentId &&
                refund.input.scopeIdentity == scopeIdentity &&
                refund.input.currency == "USD",
        ) { "ORIGINAL_REQUEST_INVALID" }
        // Both amounts go through amount(), so a malformed parent amount fails with AMOUNT_INVALID
        // instead; refund "60" against parent "100" passes.
        require(amount(refund.input.amountAtomic) <= amount(parentAmountAtomic)) {
            "ORIGINAL_REQUEST_INVALID"
        }
    }

    /** Decide cashier detachment only from confirmed states. */
    fun cashierDetach(
        currentId: String?, expectedId: String,
        paymentStatus: String, verifiedRejection: Boolean, refundStatus: String?,
        refundId: String?, archive: Refund?, scopeIdentity: String, parentAmountAtomic: String,
        lookupUncertain: Boolean = false,
    ): CashierDetach {
        // Passing null as the refund status checks only the payment here, so a pending refund
        // reaches the preservation branch instead of failing early.
        requireRetirable(currentId, expectedId, paymentStatus, verifiedRejection, null)
        // Needs a refund id: refundId "r1" with status "pending" counts as unresolved, while a
        // null refundId never does, even when the lookup is uncertain.
        val unresolvedRefund = refundId != null &&
            (lookupUncertain || refundStatus in setOf("pending", "unknown"))
        if (unresolvedRefund) {
            require(paymentStatus == "succeeded") { "REFUND_UNRESOLVED" }
            requireNotNull(archive) { "ORIGINAL_REQUEST_MISSING" }
            requireRefundArchive(
                archive, requireNotNull(refundId), expectedId,
                scopeIdentity, parentAmountAtomic,
            )
            return CashierDetach(preserveRefund = true)
        }
        // An uncertain lookup without a refund id cannot be preserved, so it blocks detachment.
        require(!lookupUncertain) { "REFUND_UNRESOLVED" }
        // The second check adds the refund status, so only a null, succeeded or failed refund lets
        // the cashier detach without preserving it.
        requireRetirable(currentId, expectedId, paymentStatus, verifiedRejection, refundStatus)
        return CashierDetach(preserveRefund = false)
    }

    /** A fully refunded paid parent may retire when its refund lookup reports not found. */
    fun missingRefundMayRetire(
        paymentStatus: String, amountAtomic: String,
        refundedAtomic: String, errorCode: String,
    ): Boolean {
        // Compares the amount strings directly, so "100" and "100" qualify but "100" and "0100" do
        // not.
        return paymentStatus == "succeeded" && amountAtomic == refundedAtomic &&
            Regex("[1-9][0-9]{0,7}").matches(amountAtomic) &&
            errorCode == "ORIGINAL_OPERATION_NOT_FOUND"
    }

    /**
     * A rejection counts as verified only when no external object or money effect exists,
     * and it came from a static request error or a failed qualification preflight.
     */
    fun verifiedPreCreationRejection(
        status: String,
        outcome: String?,
        httpStatus: Int?,
        errorType: String?,
        source: String?,
        code: String?,
        hasExternalObject: Boolean,
        refundedAtomic: String,
        accountingStatus: String,
    ): Boolean {
        // A 400 counts only with an invalid_request_error type; 401 and 403 count whatever the
        // type.
        val staticRejection =
            httpStatus in setOf(401, 403) ||
                (httpStatus == 400 && errorType == "invalid_request_error")
        val qualificationRejection =
            source == "qualification_preflight" &&
                code in setOf(
                    "PAYMENT_METHOD_NOT_QUALIFIED",
                    "PAYMENT_CONFIGURATION_MISMATCH",
                    "QUALIFICATION_CHECK_FAILED",
                )
        // Every condition must hold: any external object, a refunded amount other than the exact
        // string "0", or a non-pending accounting status makes the rejection unverified.
        return status == "rejected" &&
            outcome == "rejected" &&
            (staticRejection || qualificationRejection) &&
            !hasExternalObject &&
            refundedAtomic == "0" &&
            accountingStatus == "pending"
    }
}
