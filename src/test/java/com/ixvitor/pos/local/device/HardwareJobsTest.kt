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

  @Test
  fun destroyWhileAConnectAwaitsAuthorizationEndsItWithoutAReader() {
    val outcome = AtomicReference<String>()
    // Called as the host does, so the connect stays pending while its authorization request goes unanswered.
    (app.module(POS) as ProductionPosModule).connectReader(till.context, PromiseImpl({ outcome.set("resolved") }, { code, _, _ -> outcome.set(code) }))
    val looper = shadowOf(Looper.getMainLooper())
    val until = System.currentTimeMillis() + 10_000
    while (app.events("IxvitorPosAuthorizationRequired").isEmpty() && System.currentTimeMillis() < until) looper.idleFor(Duration.ofMillis(5))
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
    val outcome = AtomicReference<String>()
    (app.module(POS) as ProductionPosModule).connectReader(till.context, PromiseImpl({ outcome.set("resolved") }, { code, _, _ -> outcome.set(code) }))
    val looper = shadowOf(Looper.getMainLooper())
    val until = System.currentTimeMillis() + 10_000
    // One main-thread task at a time, so the pause lands while the reader search runs.
    while (!(Terminal.isInitialized && Terminal.getInstance().connectionStatus.name == "DISCOVERING") && System.currentTimeMillis() < until) {
      if (looper.isIdle) Thread.sleep(1) else looper.runOneTask()
    }
    app.pause()
    assertEquals("DISCOVERY_INTERRUPTED", outcome.get())
    assertEquals("NOT_CONNECTED", Terminal.getInstance().connectionStatus.name)
    assertNull(Terminal.getInstance().connectedReader)
  }
}
