// Stand-in for the payment SDK's transaction context: the card-processing data (SDKs()) and the
// terminal's certification-authority public keys, looked up by RID and key index (Build()).
package com.s.ed

import com.discover.mpos.sdk.core.emv.tlv.Tlv

class Stripe(private val processingData: ProcessingData, private val caPublicKeys: List<CaPublicKey>) {
    fun SDKs(): ProcessingData = processingData

    fun Build(rid: String, index: String): CaPublicKey? =
        caPublicKeys.firstOrNull { it.rid.equals(rid, true) && it.index.equals(index, true) }
}

// The processing data: the terminal's side (Terminal) and the records the card returned (Dashboard()).
class ProcessingData(val Terminal: TerminalData, private val records: List<Tlv>) {
    fun Dashboard(): List<Tlv> = records
}

// The terminal's side: the selected application's identifier, if one was selected.
class TerminalData(val Billing: ApplicationId?)

// An application identifier (AID); As() gives it in hex, its first 10 digits being the RID.
class ApplicationId(private val bytes: ByteArray) {
    fun As(): String = com.s.dz.Connect.Connect(bytes)
}

// A certification-authority public key held by the terminal.
class CaPublicKey(val rid: String, val index: String, val modulus: ByteArray, val exponent: ByteArray)
