/*
 * Opens HTTPS connections and rejects any other scheme with IllegalArgumentException before
 * connecting; authorizationUrl returns the given URL as is.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object PosTransport {
  @Throws(IOException::class)
  fun open(context: Context, url: String): HttpURLConnection {
    require(URL(url).protocol == "https")
    return URL(url).openConnection() as HttpsURLConnection
  }

  fun authorizationUrl(context: Context, url: String): String {
    return url
  }
}
