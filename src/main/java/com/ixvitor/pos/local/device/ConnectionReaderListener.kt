/*
 * Handles reader connection events for a single connection attempt. Each event runs on the UI
 * thread and is acted on only while that attempt is in the CONNECTED phase. It updates the
 * terminal's lastErrorCode and then reports through connectReport. A reconnect that succeeds is
 * checked again, and if it fails the check the attempt is stopped and completed with an error
 * code.
 */
package com.ixvitor.pos.local.device

import kotlin.jvm.internal.Ref

internal class ConnectionReaderListener(
    private val terminal: ProductionTerminal,
    private val attempt: ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>,
    private val observedAttempt: Ref.ObjectRef<ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>>,
    private val scopeKey: String,
    private val observe: () -> Unit,
    private val authorized: () -> Boolean,
) : ProductionTerminalSdk.ReaderListener {
    // Runs the action on the UI thread only while this attempt is still connected, then reports.
    private fun observeConnected(action: () -> Unit) {
        terminal.onUi {
            if (terminal.connections.inPhase(attempt, ProductionReaderConnectionFlow.Phase.CONNECTED)) {
                action()
                connectReport(observedAttempt, terminal, scopeKey, observe)
            }
        }
    }

    /**
     * The reason is prefixed, so reason X is tried as DISCONNECT_X, and READER_DISCONNECTED is
     * used when safeCode returns null.
     */
    override fun disconnected(reason: String) = observeConnected {
        terminal.lastErrorCode = ProductionReaderStatus.safeCode("DISCONNECT_${reason}")
            ?: "READER_DISCONNECTED"
    }

    override fun reconnectStarted(reason: String) = observeConnected {
        terminal.lastErrorCode = ProductionReaderStatus.safeCode("RECONNECT_${reason}")
            ?: "READER_RECONNECT_STARTED"
    }

    /**
     * The check reads the SDK's current connectedReader and connectionStatus at the time it runs,
     * not the handle passed to this event.
     */
    override fun reconnectSucceeded(reader: ProductionTerminalSdk.ReaderHandle) = observeConnected {
        val current = terminal.sdk.connectedReader
        // Any one failing condition stops the attempt: a status other than CONNECTED, no reader, a
        // simulated reader, no authorization, or a device that is not secure.
        if (
            terminal.sdk.connectionStatus != "CONNECTED" ||
            current == null ||
            current.simulated ||
            !authorized() ||
            !terminal.device.secure()
        ) {
            // The error is recorded and the attempt completed only when stopConnection returns
            // true. Otherwise this event changes nothing here.
            if (terminal.connections.stopConnection(attempt)) {
                terminal.connecting = true
                // Authorization wins. Every other failure, including a wrong status or a simulated
                // reader, is reported as DEVICE_SECURITY_REQUIREMENTS.
                terminal.lastErrorCode = if (!authorized()) {
                    "AUTHORIZATION_REQUIRED"
                } else {
                    "DEVICE_SECURITY_REQUIREMENTS"
                }
                terminal.completeStoppedConnection(attempt, terminal.lastErrorCode) {
                    connectReport(observedAttempt, terminal, scopeKey, observe)
                }
            }
        } else {
            // A reader that passes the check clears any earlier disconnect or reconnect code.
            terminal.lastErrorCode = null
        }
    }

    override fun reconnectFailed(reader: ProductionTerminalSdk.ReaderHandle) = observeConnected {
        // Extends an earlier reconnect code, e.g. RECONNECT_X becomes RECONNECT_X_FAILED. Any
        // other earlier code gives no failed code.
        val failedCode = terminal.lastErrorCode?.takeIf { it.startsWith("RECONNECT_") }?.let { "${it}_FAILED" }
        // If safeCode returns null, READER_RECONNECT_FAILED is used instead.
        terminal.lastErrorCode = ProductionReaderStatus.safeCode(failedCode) ?: "READER_RECONNECT_FAILED"
    }
}
