// Stand-in for the payment SDK's byte helper: Connect() writes bytes as upper-case hex digits.
package com.s.dz

object Connect {
    fun Connect(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
}
