// Stand-in for the payment SDK's EMV data store: data elements looked up by tag number
// (0x9A transaction date, 0x5F25/0x5F24 application effective/expiration date, 0x95 TVR, ...).
package com.s.gl

class Stripe(elements: List<Element>) {
    private val byTag = elements.associateBy { it.tag }

    fun As(tag: Int): Element? = byTag[tag]
}

// One data element: its tag and value; d_() gives the value.
open class Element(val tag: Int, protected val value: ByteArray) {
    fun d_(): Value = Value(value)
}

// A data element's value; Build() gives its bytes.
class Value(private val bytes: ByteArray) {
    fun Build(): ByteArray = bytes.copyOf()
}
