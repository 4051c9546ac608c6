// Stand-in for the payment SDK's certificate data for offline data authentication: the card's issuer
// and ICC public-key records, its CA key index, the RID and the terminal's matching CA public key.
package com.s.ck

import com.discover.mpos.sdk.core.emv.tlv.Tlv
import com.s.ed.CaPublicKey
import com.s.ed.ProcessingData

data class Connect(
    val processingData: ProcessingData,
    val issuerPublicKeyCertificate: Tlv,
    val issuerPublicKeyExponent: Tlv,
    val issuerPublicKeyRemainder: Tlv,
    val iccPublicKeyCertificate: Tlv,
    val iccPublicKeyExponent: Tlv,
    val caPublicKeyIndex: Tlv,
    val rid: String,
    val caPublicKey: CaPublicKey?
)
