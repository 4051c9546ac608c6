/*
 * Exception that carries only a failure code, with no message or cause.
 */
package com.ixvitor.pos.local.device

class ProductionReaderSdkFailure(val code: String) : Exception()
