// Stand-in for the Sunmi printer SDK's text style (com.sunmi.printerx.style.TextStyle).
package com.sunmi.printerx.style

class TextStyle private constructor() {
  companion object {
    @JvmStatic
    fun getStyle() = TextStyle()
  }
}
