/*
 * Drives a Sunmi printer through the printerx SDK for the React bridge, either reporting its
 * status or printing a text receipt. A shared busy flag admits one operation at a time and is
 * cleared only after the SDK is destroyed on the io executor. Each operation asks for the default
 * printer on the main thread and does the blocking query or print on io. A local finish guarded by
 * a done flag lets the first of callback result, failure or main-thread timeout settle the
 * promise. Status names are mapped through ProductionPrinterPolicy.
 */
package com.ixvitor.pos.local.device

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.sunmi.printerx.PrinterSdk
import com.sunmi.printerx.PrinterSdk.Printer
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.PrintResult
import com.sunmi.printerx.enums.Status
import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.TextStyle
import org.json.JSONObject
import java.math.BigInteger
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class ProductionPrinter(private val context: ReactApplicationContext, private val io: ExecutorService) {
  private val ui = Handler(Looper.getMainLooper())
  private val busy = AtomicBoolean(false)

  fun readStatus(promise: Promise, allowed: () -> Boolean) {
    // A rejected caller returns without touching busy, so it cannot release the lock held by the
    // running operation.
    if (!busy.compareAndSet(false, true)) return promise.reject("PRINTER_BUSY", "Printer is busy")
    val sdk = PrinterSdk.getInstance()
    val done = AtomicBoolean(false)
    // started ignores repeated onDefPrinter callbacks, while done makes finish run once.
    val started = AtomicBoolean(false)
    fun finish(status: String, code: String) {
      if (!done.compareAndSet(false, true)) return
      // allowed is checked on the main thread when the result is settled, so a status that was
      // read is still rejected if it now returns false.
      ui.post { if (allowed()) Arguments.createMap().also { it.putString("status", status); it.putString("code", code); promise.resolve(it) } else promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again") }
      // Destroy failures are swallowed so busy is always reset.
      io.execute { runCatching { sdk.destroy() }; busy.set(false) }
    }
    ui.post {
      try {
        sdk.getPrinter(context, object : PrinterSdk.PrinterListen { override fun onDefPrinter(printer: Printer?) {
          if (done.get() || !started.compareAndSet(false, true)) return
          if (printer == null) finish("unavailable", "PRINTER_UNAVAILABLE") else io.execute { runCatching { val status = printer.queryApi().status
            // For example, READY gives "ready" with "READY", ERR_PAPER_OUT gives "paper_out" with
            // "PRINTER_PAPER_OUT", and anything else gives "not_ready" with "PRINTER_NOT_READY".
            finish(ProductionPrinterPolicy.status(status.name), if (status == Status.READY) "READY" else if (status == Status.ERR_PAPER_OUT) "PRINTER_PAPER_OUT" else "PRINTER_NOT_READY")
          }.onFailure { finish("unknown", "PRINTER_STATUS_UNKNOWN") } }
        }; override fun onPrinters(printers: MutableList<Printer>?) {} })
      } catch (_: Exception) { finish("unavailable", "PRINTER_UNAVAILABLE") }
      // If the printer answered first this is a no-op; otherwise it settles as unknown and later
      // callbacks are ignored.
      ui.postDelayed({ finish("unknown", "PRINTER_STATUS_UNKNOWN") }, 10_000)
    }
  }

  fun print(receipt: JSONObject, promise: Promise) {
    if (!busy.compareAndSet(false, true)) return promise.reject("PRINTER_BUSY", "Printer is busy")
    val sdk = PrinterSdk.getInstance()
    val done = AtomicBoolean(false)
    val started = AtomicBoolean(false)
    // Kept so finish can switch transaction mode off during cleanup.
    var line: LineApi? = null
    fun finish(error: String?) {
      if (!done.compareAndSet(false, true)) return
      if (error == null) promise.resolve(Arguments.createMap().also { it.putString("status", "printed") }) else promise.reject(error, when (error) { "PRINTER_PAPER_OUT" -> "Load receipt paper before printing"; "PRINT_UNKNOWN" -> "Check the printed receipt before retrying"; else -> "Printer is unavailable" })
      io.execute { runCatching { line?.enableTransMode(false) }; runCatching { sdk.destroy() }; busy.set(false) }
    }
    // A missing field or a bad amount throws here, before the printer is contacted, and finish
    // still releases busy.
    val text = runCatching { listOf("Ixvitor POS", clean(receipt.getString("merchantName")), clean(receipt.getString("storeName")), usd(receipt.getString("amountAtomic")), "Payment: " + clean(receipt.getString("paymentStatus")), "Refunded: " + usd(receipt.getString("refundedAtomic")), "Receipt: " + clean(receipt.getString("receiptId")), "Operation: " + clean(receipt.getString("operationId")), clean(receipt.getString("createdAt"))).joinToString("\n") }.getOrElse { finish("RECEIPT_REJECTED"); return }
    ui.post {
      try {
        sdk.getPrinter(context, object : PrinterSdk.PrinterListen { override fun onDefPrinter(printer: Printer?) {
          if (done.get() || !started.compareAndSet(false, true)) return
          if (printer == null) return finish("PRINTER_UNAVAILABLE")
          io.execute { runCatching {
            val status = printer.queryApi().status
            // When the status is READY the block runs and returns null, so the result arrives
            // later through printTrans; any other status goes straight to finish as an error code.
            ProductionPrinterPolicy.printIfReady(status.name) {
              // These rechecks keep a timed-out job from starting or printing after the promise
              // was settled.
              if (done.get()) return@printIfReady
              val api = printer.lineApi(); line = api; api.enableTransMode(true); api.initLine(BaseStyle.getStyle())
              if (done.get()) return@printIfReady
              api.printText("$text\n\n", TextStyle.getStyle())
              api.autoOut()
              api.printTrans(object : PrintResult() { override fun onResult(code: Int, msg: String?) = finish(if (code == 0) null else "PRINT_FAILED") })
            }?.let(::finish)
          }.onFailure { finish("PRINT_FAILED") } }
        }; override fun onPrinters(printers: MutableList<Printer>?) {} })
      } catch (_: Exception) { finish("PRINTER_UNAVAILABLE") }
      // Its message asks the operator to check the paper, because the job may already have
      // printed.
      ui.postDelayed({ finish("PRINT_UNKNOWN") }, 20_000)
    }
  }

  private companion object {
    /**
     * Removes characters below space and DEL, then keeps at most 200 characters.
     */
    fun clean(value: String, max: Int = 200) = value.filter { it >= ' ' && it != '\u007f' }.take(max)

    // Formats an amount given in cents as dollars.
    fun usd(value: String): String {
      require(value.matches(Regex("[0-9]{1,18}")))
      // For example, "5" gives "$0.05 USD" and "12345" gives "$123.45 USD".
      val amount = BigInteger(value); val whole = amount / BigInteger.valueOf(100); val cents = (amount % BigInteger.valueOf(100)).toString().padStart(2, '0')
      return "$$whole.$cents USD"
    }
  }
}
