// Stand-in for the payment SDK's step input: Build() gives the data a step works on.
package com.s.gt

class Terminal<T>(private val data: T) {
    fun Build(): T = data
}
