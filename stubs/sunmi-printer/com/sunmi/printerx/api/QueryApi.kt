// Stand-in for the Sunmi printer SDK's status query (com.sunmi.printerx.api.QueryApi).
package com.sunmi.printerx.api

import com.sunmi.printerx.enums.Status

class QueryApi internal constructor(private val read: () -> Status) {
  val status: Status get() = read()
}
