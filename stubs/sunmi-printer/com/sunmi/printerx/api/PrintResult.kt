// Stand-in for the Sunmi printer SDK's print result callback (com.sunmi.printerx.api.PrintResult): code 0 is success.
package com.sunmi.printerx.api

abstract class PrintResult {
  abstract fun onResult(code: Int, msg: String?)
}
