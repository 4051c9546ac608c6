// Stand-in for the payment SDK's EMV tag names: each names a tag number (EMV Book 3, Annex A),
// given by Billing(), for the card records used in offline data authentication.
package com.discover.mpos.sdk.core.emv.tlv

enum class Billing(private val tag: Int) {
    CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_CARD(0x8F),
    ISSUER_PUBLIC_KEY_CERTIFICATE(0x90),
    ISSUER_PUBLIC_KEY_EXPONENT(0x9F32),
    ISSUER_PUBLIC_KEY_REMAINDER(0x92),
    INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_CERTIFICATE(0x9F46),
    INTEGRATED_CIRCUIT_CARD_ICC_PUBLIC_KEY_EXPONENT(0x9F47);

    fun Billing(): Int = tag
}
