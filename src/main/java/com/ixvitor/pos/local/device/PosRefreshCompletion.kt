/*
 * Returns the response only if the generations match and canRead holds. Otherwise it persists a
 * status 200 response and throws POS_LOCKED.
 */
package com.ixvitor.pos.local.device

object PosRefreshCompletion {
  fun <T> finish(
    expectedGeneration: Long,
    currentGeneration: Long,
    canRead: Boolean,
    status: Int,
    response: T,
    persistEncrypted: () -> Unit
  ): T {
    if (expectedGeneration != currentGeneration || !canRead) {
      if (status == 200) persistEncrypted()
      throw PosUnlockFailure("POS_LOCKED")
    }
    return response
  }
}
