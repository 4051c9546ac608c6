/*
 * Runs one camera scan at a time through an external scanner app's activity and reports every
 * outcome to onResult as a Result with a request id, status and code. Before launching, scan
 * checks the request, whether another scan is busy, the purpose, the session, and the app's
 * signer, version and exported activity. The activity result is parsed into queued, and
 * deliverIfResumed releases it only when the lifecycle and session checks allow. pendingId,
 * queued, deadlineMillis and the timeout runnable hold one request's state, and finish clears them
 * together.
 */
package com.ixvitor.pos.local.device

import android.app.Activity
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.security.MessageDigest

/**
 * Construction registers the launcher under a fixed key and observes the activity lifecycle;
 * onDestroy undoes both.
 */
class SunmiScannerController(
    private val activity: ComponentActivity,
    private val isSessionAllowed: () -> Boolean,
    private val onResult: (Result) -> Unit
) : DefaultLifecycleObserver {
    /**
     * In this class status is success, cancelled, error or unavailable, and value and symbology
     * are set only on success.
     */
    data class Result(
        val requestId: String,
        val status: String,
        val code: String,
        val value: String? = null,
        val symbology: String? = null
    )

    /**
     * capabilities() fills only the first four fields, so hardwareAvailable and hardwareCode keep
     * their defaults.
     */
    data class Capabilities(
        val cameraAvailable: Boolean,
        val code: String,
        val version: String?,
        val signerSha256: String?,
        val hardwareAvailable: Boolean = false,
        val hardwareCode: String = "HARDWARE_NOT_VERIFIED"
    )

    private val ui = Handler(Looper.getMainLooper())
    /**
     * Id of the one request in flight; a scan call repeating this id is ignored rather than
     * relaunched.
     */
    private var pendingId: String? = null
    /**
     * Elapsed-time deadline, set 90 s after launch and passed to the delivery decision; 0 when
     * idle.
     */
    private var deadlineMillis = 0L
    private var queued: Result? = null
    private var resumed = false
    private var destroyed = false
    /**
     * Set on every pause and cleared only by resumeAuthorizedSession, so a resume alone does not
     * reopen the session.
     */
    private var authorizationSuspended = false
    /**
     * Stays true until the external activity returns, even if timeout or cancel already finished
     * the request, so new scans get SCAN_BUSY until then.
     */
    private var externalOutstanding = false
    private val timeout = Runnable { cancelActive("SCAN_TIMEOUT") }
    private val launcher: ActivityResultLauncher<Intent> = activity.activityResultRegistry.register(
        "ixvitor.sunmi.camera.scan",
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        externalOutstanding = false
        // A result arriving after timeout, cancel or destroy finished the request finds pendingId
        // null and is dropped.
        val id = pendingId ?: return@register
        // Any result code other than RESULT_OK, including the user backing out, becomes
        // SCAN_CANCELLED.
        queued = if (result.resultCode != Activity.RESULT_OK) {
            Result(id, "cancelled", "SCAN_CANCELLED")
        } else {
            parseResult(id, result.data)
        }
        // If delivery is not allowed now, the result stays queued for onResume or
        // resumeAuthorizedSession.
        deliverIfResumed()
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    fun capabilities(): Capabilities = try {
        val packageManager = activity.packageManager
        val info = packageManager.getPackageInfo(PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES)
        // A digest exists only when the package has exactly one signer; none or several give null,
        // which fails the SIGNER comparison. Each byte becomes two lowercase hex digits, e.g. -1
        // masks to 0xff and prints ff.
        val digest = info.signingInfo?.apkContentsSigners?.singleOrNull()?.toByteArray()?.let { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
        val activityInfo = packageManager.resolveActivity(
            Intent(ACTION).setPackage(PACKAGE),
            PackageManager.MATCH_DEFAULT_ONLY
        )?.activityInfo
        // Checks run in order, so a wrong signer reports SCANNER_UNTRUSTED even when the version
        // or activity would also fail.
        val code = when {
            digest != SIGNER -> "SCANNER_UNTRUSTED"
            !SunmiScannerPolicy.supportedVersion(info.versionName) -> "SCANNER_VERSION_UNSUPPORTED"
            activityInfo != null && activityInfo.packageName == PACKAGE &&
                activityInfo.exported && activityInfo.enabled -> "READY"
            else -> "SCANNER_ACTIVITY_UNAVAILABLE"
        }
        Capabilities(
            cameraAvailable = code == "READY",
            code = code,
            version = info.versionName,
            signerSha256 = digest
        )
    } catch (_: Exception) {
        // Reached when getPackageInfo throws because the package is absent, or when any other
        // lookup throws.
        Capabilities(false, "SCANNER_UNAVAILABLE", null, null)
    }

    /**
     * Each early rejection calls onResult synchronously and leaves the request state untouched.
     */
    fun scan(requestId: String, purpose: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!SunmiScannerPolicy.validRequestId(requestId)) {
            onResult(Result(requestId, "error", "INVALID_SCAN_REQUEST"))
            return
        }
        // A repeat call for the pending request does nothing, so it never launches twice.
        if (requestId != pendingId) {
            if (pendingId != null || externalOutstanding) {
                onResult(Result(requestId, "error", "SCAN_BUSY"))
                return
            }
            if (purpose != "product") {
                onResult(Result(requestId, "unavailable", "PAYMENT_SCAN_ROUTE_UNAVAILABLE"))
                return
            }
            if (destroyed || !resumed || !safeSession()) {
                onResult(Result(requestId, "cancelled", "SCAN_SESSION_UNAVAILABLE"))
                return
            }
            val capabilities = capabilities()
            if (!capabilities.cameraAvailable) {
                onResult(Result(requestId, "unavailable", capabilities.code))
                return
            }
            // Resolved again to get the activity class name for an explicit component.
            val resolved = activity.packageManager.resolveActivity(
                Intent(ACTION).setPackage(PACKAGE),
                PackageManager.MATCH_DEFAULT_ONLY
            )?.activityInfo ?: run {
                onResult(Result(requestId, "unavailable", "SCANNER_ACTIVITY_UNAVAILABLE"))
                return
            }
            // State is set before launching so the result callback sees the id; if launch throws,
            // finish clears it again.
            pendingId = requestId
            deadlineMillis = PosClock.elapsedRealtime() + 90_000L
            externalOutstanding = true
            try {
                launcher.launch(Intent(ACTION).apply {
                    component = ComponentName(PACKAGE, resolved.name)
                    putExtra("IDENTIFY_MORE_CODE", false)
                    putExtra("IS_SHOW_SETTING", false)
                    putExtra("IS_SHOW_ALBUM", false)
                    putExtra("PLAY_SOUND", true)
                    putExtra("PLAY_VIBRATE", false)
                })
                // The 90 s delay matches deadlineMillis, so the runnable and the delivery decision
                // can both expire the same request.
                ui.postDelayed(timeout, 90_000L)
            } catch (_: SecurityException) {
                externalOutstanding = false
                finish(Result(requestId, "error", "SCANNER_PERMISSION_DENIED"))
            } catch (_: Exception) {
                externalOutstanding = false
                finish(Result(requestId, "error", "SCANNER_OPEN_FAILED"))
            }
        }
    }

    fun resumeAuthorizedSession() {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Clears the suspension only when resumed and authorized now; the queued result is retried
        // either way.
        if (resumed && sessionAuthorized()) authorizationSuspended = false
        deliverIfResumed()
    }

    fun cancel(requestId: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (requestId == pendingId) cancelActive("SCAN_CANCELLED")
    }

    private fun cancelActive(code: String) {
        val id = pendingId ?: return
        finish(Result(id, "cancelled", code))
    }

    /**
     * Expects extra data to be a list with exactly one map holding a String VALUE and a TYPE
     * accepted by SunmiScannerPolicy.safeType; any cast failure, size mismatch or rejected value
     * throws and becomes INVALID_SCAN_RESULT.
     */
    private fun parseResult(id: String, data: Intent?): Result = try {
        @Suppress("UNCHECKED_CAST")
        val values = data?.getSerializableExtra("data") as? ArrayList<Map<String, Any?>>
        require(values != null && values.size == 1)
        val value = values.single()
        val scanned = value["VALUE"] as? String ?: throw IllegalArgumentException()
        val type = SunmiScannerPolicy.safeType(value["TYPE"]) ?: throw IllegalArgumentException()
        require(SunmiScannerPolicy.validValue(scanned))
        Result(id, "success", "SCANNED", scanned, type)
    } catch (_: Exception) {
        Result(id, "error", "INVALID_SCAN_RESULT")
    }

    private fun safeSession(): Boolean = !authorizationSuspended && sessionAuthorized()

    private fun sessionAuthorized(): Boolean = try {
        // A missing keyguard service makes !! throw, and that or any exception from
        // isSessionAllowed counts as not authorized.
        !activity.getSystemService(KeyguardManager::class.java)!!.isDeviceLocked && isSessionAllowed()
    } catch (_: Exception) {
        false
    }

    private fun deliverIfResumed() {
        val result = queued ?: return
        // Decisions other than DELIVER and EXPIRE leave the result queued.
        when (
            SunmiScannerPolicy.deliveryDecision(
                resumed,
                safeSession(),
                PosClock.elapsedRealtime(),
                deadlineMillis
            )
        ) {
            "DELIVER" -> finish(result)
            "EXPIRE" -> cancelActive("SCAN_TIMEOUT")
        }
    }

    /**
     * State is cleared before onResult, so a callback starting another scan sees no pending id,
     * though externalOutstanding may still block it.
     */
    private fun finish(result: Result) {
        pendingId = null
        queued = null
        deadlineMillis = 0L
        ui.removeCallbacks(timeout)
        onResult(result)
    }

    override fun onResume(owner: LifecycleOwner) {
        resumed = true
        deliverIfResumed()
    }

    override fun onPause(owner: LifecycleOwner) {
        resumed = false
        authorizationSuspended = true
    }

    override fun onDestroy(owner: LifecycleOwner) {
        destroyed = true
        // A pending request is reported as SCAN_SESSION_CLOSED before the launcher is
        // unregistered.
        cancelActive("SCAN_SESSION_CLOSED")
        ui.removeCallbacks(timeout)
        launcher.unregister()
        activity.lifecycle.removeObserver(this)
    }

    companion object {
        private const val PACKAGE = "com.sunmi.scanner"
        private const val ACTION = "com.sunmi.scanner.qrscanner"
        // SHA-256 of the only signing certificate the scanner app is trusted with
        private const val SIGNER = "3d93a9130efd8a731df327c994d4888700a5e016fa608dd32916b733102fc6a7"
    }
}
