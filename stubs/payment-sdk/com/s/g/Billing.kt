// Stand-in for the payment SDK's lookup of hidden methods: Billing(id) gives a method already resolved,
// As(...) resolves one from the SDK's hidden name table. That table is not here and nothing decodes it,
// so no method resolves.
package com.s.g

import java.lang.reflect.Method

object Billing {
    private val resolved = HashMap<Int, Method>()

    @JvmStatic
    fun Billing(id: Int): Any? = resolved[id]

    @JvmStatic
    fun As(offset: Int, length: Int, key: Char, id: Int, flag: Boolean, name: String, parameterTypes: Array<out Class<*>?>): Any? =
        throw ClassNotFoundException("hidden method $id ($name): the SDK's name table is not available")
}
