package com.ixvitor.pos.local.device

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import com.facebook.react.bridge.PromiseImpl
import com.ixvitor.pos.start.PosHost
import com.stripe.stripeterminal.Terminal
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HardwareJobsTest {
  private val app = PosHost.launch()
  private val till = openTill(app)
  private val session = "hardware-session-0001"

  @Test
  fun hardwareSessionReadsThePrinterAndTrustsOnlyTheScannersOwnSigner() {
    // A scanner app signed by someone else than the one signer the code trusts.
    shadowOf(app.activity.packageManager).installPackage(
      PackageInfo().apply {
        packageName = "com.sunmi.scanner"
        versionName = "4.5.0"
        signingInfo = SigningInfo(3, listOf(Signature(ByteArray(64) { it.toByte() })), emptyList(), emptyList())
      },
    )
    assertEquals("AUTHORIZATION_REQUIRED", failure { app.pos("openHardwareSession", "stale-context", session) })
    val opened = app.posMap("openHardwareSession", till.context, session)
    assertEquals(session, opened["sessionId"])
    assertEquals(listOf(false, "SCANNER_UNTRUSTED"), (opened["scanner"] as Map<*, *>).let { listOf(it["cameraScannerAvailable"], it["cameraScannerCode"]) })
    assertNull(app.pos("resumeHardwareSession", till.context, session))
    assertEquals(mapOf("status" to "ready", "code" to "READY"), app.posMap("getPrinterStatus", session))
    val scan = app.posMap("scanBarcode", till.context, session, "scan-request-0001")
    assertEquals(mapOf("requestId" to "scan-request-0001", "status" to "unavailable", "code" to "SCANNER_UNTRUSTED"), scan)
    assertNull(app.pos("cancelScan", session, "scan-request-0001"))
    assertNull(app.pos("closeHardwareSession", session))
    assertEquals("HARDWARE_SESSION_UNAVAILABLE", failure { app.pos("getPrinterStatus", session) })
    assertEquals("SCAN_SESSION_UNAVAILABLE", failure { app.pos("scanBarcode", till.context, session, "scan-request-0002") })
  }

  @Test
  fun hostPauseSuspendsTheSessionAndKeepsTheReaderWhileDestroyStopsIt() {
    till.connect()
    app.posMap("openHardwareSession", till.context, session)
    app.pause()
    app.resume()
    assertEquals("CONNECTED", Terminal.getInstance().connectionStatus.name)
    assertEquals("HARDWARE_SESSION_UNAVAILABLE", failure { app.pos("getPrinterStatus", session) })
    assertNull(app.pos("resumeHardwareSession", till.context, session))
    assertEquals("READY", app.posMap("getPrinterStatus", session)["code"])
    app.destroy()
    assertNull(Terminal.getInstance().connectedReader)
    assertEquals("NOT_CONNECTED", Terminal.getInstance().connectionStatus.name)
  }

  private val looper = shadowOf(Looper.getMainLooper())

  /** Starts a connect as the host does, so it stays pending, and runs the main thread until [reached]. */
  private fun connectUntil(reached: () -> Boolean): AtomicReference<String> {
    val outcome = AtomicReference<String>()
    (app.module(POS) as ProductionPosModule).connectReader(till.context, PromiseImpl({ outcome.set("resolved") }, { code, _, _ -> outcome.set(code) }))
    val until = System.currentTimeMillis() + 10_000
    // One main-thread task at a time, so the test acts in the very state it waits for.
    while (!reached() && System.currentTimeMillis() < until) if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
    return outcome
  }

  @Test
  fun destroyWhileAConnectAwaitsAuthorizationEndsItWithoutAReader() {
    // The authorization request goes unanswered.
    val outcome = connectUntil { app.events("IxvitorPosAuthorizationRequired").isNotEmpty() }
    assertEquals("CONNECTING", Terminal.getInstance().connectionStatus.name)
    app.destroy()
    assertEquals("DISCOVERY_INTERRUPTED", outcome.get())
    // The unanswered request times out; the connection token is never fetched.
    looper.idleFor(Duration.ofSeconds(30))
    assertEquals("NOT_CONNECTED", Terminal.getInstance().connectionStatus.name)
    assertNull(Terminal.getInstance().connectedReader)
  }

  @Test
  fun hostPauseStopsARunningDiscovery() {
    val outcome = connectUntil { Terminal.isInitialized && Terminal.getInstance().connectionStatus.name == "DISCOVERING" }
    app.pause()
    assertEquals("DISCOVERY_INTERRUPTED", outcome.get())
    assertEquals("NOT_CONNECTED", Terminal.getInstance().connectionStatus.name)
    assertNull(Terminal.getInstance().connectedReader)
  }
}
