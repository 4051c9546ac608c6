/*
 * Collects the card's issuer and ICC public key TLVs and the CA public key index from the
 * processing data, and passes them with a shortened rid and a stripe.Build value into a Connect.
 */
package com.s.ck

import com.discover.mpos.sdk.core.emv.tlv.Billing as TlvTag
import com.discover.mpos.sdk.core.emv.tlv.Tlv
import com.s.ed.SDKs
import com.s.ed.Stripe

class Billing : SDKs {
    private var offset: Int = 0

    private val maxLength = 10

    /**
     * Falls back to a new TLV carrying the requested tag, so a missing tag never yields null.
     */
    private fun findTlv(list: List<Tlv>, billing: TlvTag) =
        list.firstOrNull { tlv -> tlv.tag == billing.Billing() } ?: Tlv(billing.Billing())

    override fun As(stripe: Stripe): Any {
        val processingData = stripe.SDKs()
        val rid =
            processingData.Terminal.Billing?.As()?.substring(offset, minOf(processingData.Terminal.Billing?.As()?.length ?: 0, maxLength)).orEmpty()
        val caPublicKeyIndex = findTlv(processingData.Dashboard(), TlvTag.CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_CARD)
        return Connect(
            stripe.SDKs(),
            findTlv(processingData.Dashboard(), TlvTag.ISSUER_PUBLIC_KEY_CERTIFICATE),
            findTlv(processingData.Dashboard(), TlvTag.ISSUER_PUBLIC_KEY_EXPONENT),
            findTlv(processingData.Dashboard(), TlvTag.ISSUER_PUBLIC_KEY_REMAINDER),
            findTlv(processingData.Dashboard(), TlvTag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_CERTIFICATE),
            findTlv(processingData.Dashboard(), TlvTag.INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_EXPONENT),
            caPublicKeyIndex,
            rid,
            stripe.Build(
                rid,
                caPublicKeyIndex.content?.let { com.s.dz.Connect.Connect(it) }.orEmpty()
            )
        )
    }
}
