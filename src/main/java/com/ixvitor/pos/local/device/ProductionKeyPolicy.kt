/*
 * Returns the existing key. If an identity was persisted without a key it fails with
 * DEVICE_KEY_LOST. Otherwise it creates a new key.
 */
package com.ixvitor.pos.local.device

internal object ProductionKeyPolicy {
    fun <T : Any> select(existing: T?, persistedIdentity: Boolean, create: () -> T): T = when {
        existing != null -> existing
        persistedIdentity -> error("DEVICE_KEY_LOST")
        else -> create()
    }
}
