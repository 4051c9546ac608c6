/*
 * An exception carrying a failure code and, optionally, the kind of resource that was absent.
 */
package com.ixvitor.pos.local.device

internal class ProductionHttpFailure(
    val code: String,
    val absentResource: String? = null
) : Exception()
