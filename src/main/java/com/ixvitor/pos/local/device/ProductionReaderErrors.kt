/*
 * Holds the latest connection and payment error codes, marked volatile so other threads see
 * updates. Codes that safeCode rejects become READER_UNAVAILABLE or PAYMENT_UNAVAILABLE, and only
 * the connection error can be cleared.
 */
package com.ixvitor.pos.local.device

class ProductionReaderErrors {
  @Volatile var connection: String? = null
    private set
  @Volatile var payment: String? = null
    private set

  fun connectionFailed(code: String) {
    connection = ProductionReaderStatus.safeCode(code) ?: "READER_UNAVAILABLE"
  }

  fun paymentFailed(code: String) {
    payment = ProductionReaderStatus.safeCode(code) ?: "PAYMENT_UNAVAILABLE"
  }

  fun connectionRecovered() {
    connection = null
  }
}
