/*
 * Tracks a single session id, its bound scope and a foreground flag. begin starts unbound and
 * inactive, authorize binds and activates, suspend deactivates, and close clears everything.
 */
package com.ixvitor.pos.local.device

internal class ProductionHardwareGate {
    private var session: String? = null
    private var scope: String? = null
    private var foreground = false

    fun hasSession(): Boolean = session != null

    fun begin(id: String) {
        session = id
        scope = null
        foreground = false
    }

    fun authorize(id: String, currentScope: String) {
        // Throws IllegalArgumentException for a different session or for rebinding to another
        // scope. Repeating the same scope is allowed.
        require(session == id && (scope == null || scope == currentScope))
        scope = currentScope
        foreground = true
    }

    fun allowed(id: String, currentScope: String): Boolean =
        session == id && scope == currentScope && foreground

    fun active(currentScope: String): Boolean =
        session != null && scope == currentScope && foreground

    fun suspend() {
        foreground = false
    }

    fun close(id: String) {
        if (session == id) closeAll()
    }

    fun closeAll() {
        session = null
        scope = null
        foreground = false
    }
}
