/*
 * Tracks a single pending discovery cancellation by owner and handle, so that only one stop runs
 * at a time and stale completions are ignored. begin creates or matches the pending entry and
 * hands out a Cancellation stamped with a fresh generation. complete accepts only the latest
 * in-flight one. discardIfCompleted clears an already finished handle and bumps the generation,
 * which voids outstanding cancellations.
 */
package com.ixvitor.pos.local.device

class ProductionReaderDiscoveryCleanup<O, H> {
  data class Pending<O, H>(val owner: O, val handle: H)

  class Cancellation<O, H> internal constructor(
    val pending: Pending<O, H>,
    internal val generation: Long
  )

  private var current: Pending<O, H>? = null
  private var generation = 0L
  private var inFlight = false

  fun pending(): Pending<O, H>? = current

  fun begin(owner: O, handle: H): Cancellation<O, H>? {
    val active = current ?: Pending(owner, handle).also { current = it }
    // A different owner or handle while one is pending, or a second begin while one is in flight,
    // gets null.
    if (active.owner != owner || active.handle != handle || inFlight) return null
    inFlight = true
    generation += 1
    return Cancellation(active, generation)
  }

  fun complete(cancel: Cancellation<O, H>, stopped: Boolean): Boolean {
    if (
      current !== cancel.pending ||
        cancel.generation != generation ||
        !inFlight
    ) {
      return false
    }
    inFlight = false
    if (stopped) current = null
    return true
  }

  fun discardIfCompleted(completed: (H) -> Boolean): Boolean {
    val active = current ?: return false
    if (!completed(active.handle)) return false
    current = null
    inFlight = false
    generation += 1
    return true
  }
}
