// Stand-in for the Sunmi printer SDK's base line style (com.sunmi.printerx.style.BaseStyle).
package com.sunmi.printerx.style

class BaseStyle private constructor() {
  companion object {
    @JvmStatic
    fun getStyle() = BaseStyle()
  }
}
