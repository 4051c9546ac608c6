/*
 * Maps SDK status names to the bridge's lowercase statuses and to print error codes, and prints
 * only when the name is "READY".
 */
package com.ixvitor.pos.local.device

internal object ProductionPrinterPolicy {
  fun status(native: String) = if (native == "READY") "ready" else if (native == "ERR_PAPER_OUT") "paper_out" else "not_ready"

  fun printIfReady(native: String, print: () -> Unit): String? =
    if (native == "READY") run { print(); null } else if (native == "ERR_PAPER_OUT") "PRINTER_PAPER_OUT" else "PRINTER_NOT_READY"
}
