/*
 * Connects a scanner controller to React bridge promises, and allows scans only while a
 * ProductionHardwareGate session is authorized for the scope that currentScope reports and the
 * activity is resumed. Callers begin a session, then authorize or resume it before scanning.
 * close, closeAll and suspend withdraw that permission. Results come back through the controller
 * callback, which matches them to pending entries by request id and rechecks permission before
 * resolving. A change of activity closes everything and builds a new controller.
 */
package com.ixvitor.pos.local.device

import android.content.pm.ApplicationInfo
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap

internal class ProductionHardware(
    private val context: ReactApplicationContext,
    private val currentScope: () -> String?
) {
    private val ui = Handler(Looper.getMainLooper())
    private val gate = ProductionHardwareGate()
    private var activity: ComponentActivity? = null
    private var controller: SunmiScannerController? = null
    private var scope: String? = null
    /**
     * Holds outstanding scans by request id, with the session and scope they started under, so the
     * callback can recheck them and settle the right promise.
     */
    private val pending = mutableMapOf<String, Pending>()
    /**
     * This is false when there is no activity, when it is not a ComponentActivity, or when it is
     * below RESUMED.
     */
    private fun foreground(): Boolean =
        (context.currentActivity as? ComponentActivity)?.lifecycle?.currentState
            ?.isAtLeast(Lifecycle.State.RESUMED) == true

    /**
     * All three must hold at once: the activity is resumed, the gate admits this session for the
     * expected scope, and the live scope still equals the expected one.
     */
    private fun allowed(session: String, expected: String) =
        foreground() && gate.allowed(session, expected) && currentScope() == expected

    private data class Pending(val session: String, val scope: String, val promise: Promise)

    /**
     * scanner() runs first so that a changed activity is reset before closeAll cancels pending
     * scans. If no activity exists it throws. The gate then starts unbound and inactive.
     */
    fun begin(session: String) {
        require(SunmiScannerPolicy.validRequestId(session))
        scanner()
        closeAll()
        gate.begin(session)
    }

    fun authorize(session: String, expected: String): WritableMap {
        val scannerController = scanner()
        require(currentScope() == expected && foreground())
        // This throws unless the session was begun here and any scope already bound equals the
        // expected one, so a session cannot move to another scope.
        gate.authorize(session, expected)
        scope = expected
        scannerController.resumeAuthorizedSession()
        val capabilities = scannerController.capabilities()
        return Arguments.createMap().apply {
            putString("sessionId", session)
            putMap("info", info())
            putMap("scanner", Arguments.createMap().apply {
                putBoolean("cameraScannerAvailable", capabilities.cameraAvailable)
                putString("cameraScannerCode", capabilities.code)
                putString("scannerVersion", capabilities.version)
                putBoolean("hardwareScannerAvailable", capabilities.hardwareAvailable)
                putString("hardwareScannerCode", capabilities.hardwareCode)
            })
        }
    }

    /**
     * Runs the same checks as authorize without returning capabilities. It sets the gate's
     * foreground flag again after suspend.
     */
    fun resume(session: String, expected: String) {
        scanner()
        require(currentScope() == expected && foreground())
        gate.authorize(session, expected)
        scope = expected
        controller?.resumeAuthorizedSession()
    }

    fun scan(session: String, requestId: String, promise: Promise) {
        val scannerController = try { scanner() } catch (_: Exception) {
            promise.reject("SCANNER_UNAVAILABLE", "Scanner could not be opened"); return
        }
        val current = scope
        // With no bound scope (never authorized, or closed) the request is rejected before
        // anything is stored.
        if (current == null || !allowed(session, current)) {
            promise.reject("SCAN_SESSION_UNAVAILABLE", "Open the device page again"); return
        }
        // A duplicate request id is rejected, and the running entry and its promise stay as they
        // are.
        if (requestId in pending) {
            promise.reject("SCAN_BUSY", "Scan already running"); return
        }
        try {
            // The entry is stored before the scan starts so the result callback can find it. If
            // starting throws, the entry is removed and the promise rejected.
            pending[requestId] = Pending(session, current, promise)
            scannerController.scan(requestId, "product")
        } catch (_: Exception) {
            pending.remove(requestId)
            promise.reject("SCANNER_UNAVAILABLE", "Scanner could not be opened")
        }
    }

    fun isAllowed(session: String): Boolean = scope?.let { allowed(session, it) } == true

    fun cancel(session: String, requestId: String) {
        // The entry stays in pending. Only the controller's result callback removes it and settles
        // the promise.
        if (pending[requestId]?.session == session) controller?.cancel(requestId)
    }

    /**
     * The gate closes only if this id is its session, but this session's pending scans are
     * cancelled either way. The scope is cleared once the gate holds no session.
     */
    fun close(session: String) {
        gate.close(session)
        pending.filterValues { it.session == session }.keys.toList().forEach { controller?.cancel(it) }
        if (!gate.hasSession()) scope = null
    }

    fun closeAll() {
        gate.closeAll()
        scope = null
        pending.keys.toList().forEach { controller?.cancel(it) }
    }

    /**
     * Only clears the gate's foreground flag. Scope and pending scans remain, but allowed and the
     * controller's permission check return false until resume.
     */
    fun suspend() = gate.suspend()

    private fun scanner(): SunmiScannerController {
        val currentActivity = context.currentActivity as? ComponentActivity ?: error("NO_ACTIVITY")
        // A new activity gets a new controller; everything bound to the old one is closed.
        if (activity !== currentActivity) {
            closeAll()
            activity = currentActivity
            controller = SunmiScannerController(
                currentActivity,
                { scope?.let { currentScope() == it && gate.active(it) } == true },
                { scan ->
                    pending.remove(scan.requestId)?.let {
                        // Checked again at delivery. A session closed, suspended or moved out of
                        // scope since launch yields status cancelled, code SCAN_SESSION_CLOSED and
                        // no value.
                        val authorized = allowed(it.session, it.scope)
                        it.promise.resolve(Arguments.createMap().apply {
                            putString("requestId", scan.requestId)
                            putString("status", if (authorized) scan.status else "cancelled")
                            putString("code", if (authorized) scan.code else "SCAN_SESSION_CLOSED")
                            if (authorized && scan.status == "success") {
                                scan.value?.let { putString("value", it) }
                                scan.symbology?.let { putString("symbology", it) }
                            }
                        })
                    }
                }
            )
        }
        return controller!!
    }

    private fun info() = Arguments.createMap().apply {
        putString("model", Build.MODEL)
        putString("android", Build.VERSION.RELEASE)
        putInt("api", Build.VERSION.SDK_INT)
        putString("securityPatch", Build.VERSION.SECURITY_PATCH)
        putBoolean("nfcEnabled", NfcAdapter.getDefaultAdapter(context)?.isEnabled == true)
        putBoolean("gms", installed("com.google.android.gms"))
        putBoolean("playStore", installed("com.android.vending"))
        putBoolean("printerAvailable", installed("woyou.aidlservice.jiuiv5"))
        // A missing setting reads as 0, which means disabled.
        putBoolean("developerOptions", Settings.Global.getInt(
            context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0
        ) != 0)
        putBoolean("debuggable", (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }

    /**
     * Any exception from the lookup, not only not-found, counts as not installed.
     */
    private fun installed(name: String): Boolean =
        try {
            context.packageManager.getPackageInfo(name, 0)
            true
        } catch (_: Exception) {
            false
        }
}
