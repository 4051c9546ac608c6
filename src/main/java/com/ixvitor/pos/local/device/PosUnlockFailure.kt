/*
 * An exception whose message is its code, such as POS_LOCKED.
 */
package com.ixvitor.pos.local.device

class PosUnlockFailure(val code: String) : IllegalStateException(code)
