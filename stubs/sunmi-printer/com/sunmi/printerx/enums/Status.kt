// Stand-in for the Sunmi printer SDK's printer states (com.sunmi.printerx.enums.Status).
package com.sunmi.printerx.enums

enum class Status { READY, ERR_PAPER_OUT }
