package com.ixvitor.pos.local.device

// Device security and permission checks used by the reader flow.
interface ProductionReaderDevice {
    val debuggable: Boolean
    val developerOptions: Boolean
    /**
     * Secure only when developer options and debuggable are both off.
     */
    fun secure() = !developerOptions && !debuggable
    fun hasPermissions(): Boolean
    fun requestPermissions(done: (String?) -> Unit)
}
