/*
 * Builds numbered reader snapshot events, but only for the scope and attempt that were bound last.
 */
package com.ixvitor.pos.local.device

class ProductionReaderEvents {
  private var scope: String? = null
  private var attempt: Long? = null
  private var sequence = 0L

  fun bind(scopeKey: String, attemptId: Long) {
    require(scopeKey.length in 1..4096 && attemptId > 0)
    scope = scopeKey
    attempt = attemptId
  }

  fun event(
    scopeKey: String,
    attemptId: Long,
    snapshot: Map<String, Any?>
  ): Map<String, Any?>? {
    // An unbound or stale scope and attempt gets null. The sequence keeps counting across rebinds,
    // because bind does not reset it.
    if (scope != scopeKey || attempt != attemptId) return null
    val keys = listOf(
      "checkedAt",
      "connectionStatus",
      "connected",
      "simulated",
      "developerOptions",
      "debuggable",
      "lastErrorCode",
      "support",
      "supportErrorCode"
    )
    // Missing keys throw and extra keys are dropped. The attempt id is sent as a string and the
    // sequence as a double, so 3 becomes 3.0.
    require(snapshot.keys.containsAll(keys))
    sequence += 1
    return mapOf(
      "scopeKey" to scopeKey,
      "attemptId" to attemptId.toString(),
      "sequence" to sequence.toDouble(),
      "snapshot" to keys.associateWith { snapshot[it] }
    )
  }
}
