// Stand-in for the Sunmi printer SDK's line printing (com.sunmi.printerx.api.LineApi): text is printed line by
// line; in transaction mode the lines wait for printTrans, which prints them and reports the result.
package com.sunmi.printerx.api

import com.sunmi.printerx.style.BaseStyle
import com.sunmi.printerx.style.TextStyle

class LineApi internal constructor(private val print: (List<String>) -> Unit) {
  private val buffer = mutableListOf<String>()
  private var transaction = false
  private var started = false

  @Synchronized
  fun enableTransMode(enable: Boolean) {
    transaction = enable
    if (!enable) buffer.clear()
  }

  @Synchronized
  fun initLine(style: BaseStyle) {
    started = true
  }

  @Synchronized
  fun printText(text: String, style: TextStyle) {
    check(started) { "initLine must come first" }
    val lines = text.split("\n")
    if (transaction) buffer += lines else print(lines)
  }

  /** Feeds the paper out past the cutter: the receipt ends here. */
  @Synchronized
  fun autoOut() {
    if (!transaction) started = false
  }

  @Synchronized
  fun printTrans(result: PrintResult) {
    if (!transaction) return result.onResult(-1, "Transaction mode is off")
    print(buffer.toList())
    buffer.clear()
    started = false
    result.onResult(0, "success")
  }
}
