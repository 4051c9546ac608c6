// Stand-in for the Sunmi printer SDK entry point (com.sunmi.printerx.PrinterSdk): the device's built-in receipt
// printer, ready, printing each line it is given to standard output ("[printer] ...") and keeping it in `printed`.
package com.sunmi.printerx

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sunmi.printerx.api.LineApi
import com.sunmi.printerx.api.QueryApi
import com.sunmi.printerx.enums.Status
import java.util.Collections

class PrinterSdk private constructor() {
  interface PrinterListen {
    fun onDefPrinter(printer: Printer?)
    fun onPrinters(printers: MutableList<Printer>?)
  }

  class Printer internal constructor() {
    private val query = QueryApi { Status.READY }
    private val line = LineApi { text -> synchronized(printed) { text.forEach { println("[printer] $it"); printed += it } } }

    fun queryApi(): QueryApi = query

    fun lineApi(): LineApi = line
  }

  @Volatile private var printer: Printer? = null

  /** Binds the printer service; the default printer is handed over on the main thread, as the service answers. */
  fun getPrinter(context: Context, listen: PrinterListen) {
    val bound = printer ?: Printer().also { printer = it }
    Handler(Looper.getMainLooper()).post {
      listen.onPrinters(mutableListOf(bound))
      listen.onDefPrinter(bound)
    }
  }

  /** Unbinds the printer service. */
  fun destroy() {
    printer = null
  }

  companion object {
    private val sdk = PrinterSdk()

    /** Every line printed so far, in order. */
    @JvmStatic
    val printed: MutableList<String> = Collections.synchronizedList(mutableListOf())

    @JvmStatic
    fun getInstance(): PrinterSdk = sdk
  }
}
