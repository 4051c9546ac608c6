// Stand-in for the vendor's servers (api.vendor.example and auth.vendor.example): one HTTPS listener on
// port 443 of the address that the hosts file (-Djdk.net.hosts.file) gives those names, with the
// certificate of -Dvendor.tls, dispatching each request on its Host header.
package example.vendor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object VendorServers {
  const val API_HOST = "api.vendor.example"
  const val AUTH_HOST = "auth.vendor.example"
  private var server: HttpsServer? = null

  /** Starts the listener once; later calls return at once. */
  @Synchronized
  fun start() {
    if (server != null) return
    val password = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12")
    File(System.getProperty("vendor.tls")).inputStream().use { store.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(store, password)
    val tls = SSLContext.getInstance("TLS", "SunJSSE")
    tls.init(keys.keyManagers, null, null)
    val address = InetSocketAddress(InetAddress.getByName(API_HOST), 443)
    server = HttpsServer.create(address, 64).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      executor = Executors.newCachedThreadPool { task -> Thread(task, "vendor-server").apply { isDaemon = true } }
      createContext("/") { exchange -> dispatch(exchange) }
      start()
    }
  }

  private fun dispatch(exchange: HttpExchange) {
    exchange.use {
      try {
        when (exchange.requestHeaders.getFirst("Host")?.substringBefore(':')) {
          AUTH_HOST -> AuthServer.handle(exchange)
          API_HOST -> ApiServer.handle(exchange)
          else -> exchange.sendResponseHeaders(421, -1)
        }
      } catch (failure: Exception) {
        failure.printStackTrace()
        runCatching { exchange.sendResponseHeaders(500, -1) }
      }
    }
  }
}
