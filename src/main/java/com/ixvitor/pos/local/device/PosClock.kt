/*
 * Gives wall-clock time in milliseconds and seconds, plus monotonic time since boot.
 */
package com.ixvitor.pos.local.device

import android.os.SystemClock

object PosClock {
    fun nowMillis(): Long = System.currentTimeMillis()
    fun nowSeconds(): Long = nowMillis() / 1000
    fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()
}
