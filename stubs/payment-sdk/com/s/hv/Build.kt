// Stand-in for the payment SDK's message store settings: the file a message is written to and the
// content observers are told of (Dashboard().Dashboard(): its URI).
package com.s.hv

import android.net.Uri
import java.io.File

class Build(internal val file: File, private val content: Content) {
    fun Dashboard(): Content = content

    class Content(private val uri: Uri) {
        fun Dashboard(): Uri = uri
    }
}
