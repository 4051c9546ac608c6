/*
 * Tracks a lock generation and the identity that unlocked it. lock bumps the generation and clears
 * the identity, and unlock succeeds only for the generation the caller read beforehand.
 */
package com.ixvitor.pos.local.device

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class PosUnlockEpoch {
  private val epoch = AtomicLong()
  private val identity = AtomicReference<String?>(null)

  val generation: Long
    get() = epoch.get()

  fun lock() {
    epoch.incrementAndGet()
    identity.set(null)
  }

  /**
   * False for a null identity, and after any lock until the next successful unlock.
   */
  fun permits(currentIdentity: String?) = currentIdentity != null && identity.get() == currentIdentity

  fun unlock(expectedGeneration: Long, verifiedIdentity: String, currentIdentity: String?) {
    require(verifiedIdentity.isNotEmpty())
    require(verifiedIdentity == currentIdentity)
    check(epoch.get() == expectedGeneration)
    identity.set(verifiedIdentity)
    // A lock that raced this unlock wins.
    if (epoch.get() != expectedGeneration) {
      identity.compareAndSet(verifiedIdentity, null)
      throw IllegalStateException("POS_LOCKED")
    }
  }
}
