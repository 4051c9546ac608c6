// Stand-in for the payment SDK's Terminal Verification Results (tag 0x95, 5 bytes) as the listener of
// the date checks: You() records "application not yet effective", SDKs() "expired application"
// (byte 2, bits 6 and 7, EMV Book 3 Annex C5).
package com.s.hq

import com.s.gl.Element

class df : Element(0x95, ByteArray(5)) {
    fun You() {
        value[1] = (value[1].toInt() or 0x20).toByte()
    }

    fun SDKs() {
        value[1] = (value[1].toInt() or 0x40).toByte()
    }
}
