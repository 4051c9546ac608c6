// The start's harness: a native module call whose promise was rejected, with the reject code.
package com.ixvitor.pos.start

class PosCallFailure(val code: String, message: String?) : RuntimeException(message) {
  override fun toString() = "PosCallFailure($code: $message)"
}
