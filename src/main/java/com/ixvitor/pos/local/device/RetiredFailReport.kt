/*
 * This is a callable object with no arguments. Each call reports on the observed attempt through
 * connectReport, using the terminal, scope key and observer fixed at construction.
 */
package com.ixvitor.pos.local.device

import kotlin.jvm.internal.Ref

internal class RetiredFailReport(
    private val observedAttempt: Ref.ObjectRef<ProductionReaderConnectionFlow.Attempt<ProductionTerminalSdk.Cancelable>>,
    private val terminal: ProductionTerminal,
    private val scopeKey: String,
    private val observe: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        connectReport(observedAttempt, terminal, scopeKey, observe)
    }
}
