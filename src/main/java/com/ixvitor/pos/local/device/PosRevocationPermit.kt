/*
 * Holds up to two retired token hashes for 60 seconds after arm, replacing any earlier set.
 * consume returns true once per hash within that window and clears everything once the window has
 * passed.
 */
package com.ixvitor.pos.local.device

class PosRevocationPermit {
  private val hashes = linkedSetOf<String>()
  private var until = 0L

  @Synchronized
  fun arm(retired: Set<String>, nowMillis: Long) {
    require(nowMillis >= 0 && retired.size <= 2 && retired.all { it.matches(Regex("[0-9a-f]{64}")) })
    hashes.clear()
    hashes.addAll(retired)
    until = nowMillis + 60_000
  }

  fun consume(tokenHash: String, nowMillis: Long): Boolean {
    synchronized(this) {
      if (nowMillis < 0 || nowMillis >= until) {
        hashes.clear()
        return false
      }
      return hashes.remove(tokenHash)
    }
  }
}
