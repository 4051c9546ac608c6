// Stand-in for the payment SDK's byte-wise comparison (of dates as YYMMDD in BCD): As(a, b) gives
// -1, 0 or 1 as a comes before, equals or comes after b, bytes taken unsigned.
package com.s.ep

import kotlin.math.sign

object Billing {
    @JvmStatic
    fun As(a: ByteArray, b: ByteArray): Byte {
        for (i in 0 until minOf(a.size, b.size)) {
            val c = (a[i].toInt() and 0xFF).compareTo(b[i].toInt() and 0xFF)
            if (c != 0) return c.sign.toByte()
        }
        return a.size.compareTo(b.size).sign.toByte()
    }
}
