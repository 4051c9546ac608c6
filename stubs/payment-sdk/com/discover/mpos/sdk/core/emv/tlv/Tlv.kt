// Stand-in for the payment SDK's TLV record read from a card: a tag and its value (none when the
// card gave no such record).
package com.discover.mpos.sdk.core.emv.tlv

class Tlv(val tag: Int, val content: ByteArray? = null)
