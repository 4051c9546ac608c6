// Stand-in for the payment SDK's message store write: Billing() writes a serialized message to the store's file.
package com.s.hv

object Connect {
    fun Billing(build: Build, bytes: ByteArray) {
        build.file.writeBytes(bytes)
    }
}
