package com.ixvitor.pos.local.device

import android.os.Handler
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class ProductionPosModule internal constructor(
    reactContext: ReactApplicationContext,
    private val store: ProductionDeviceStore,
    private val io: ExecutorService,
    private val lifecycleIo: ExecutorService,
    private val ui: Handler,
    private val refreshRequests: ProductionAuthorizationRequests,
    private val readerContexts: ConcurrentHashMap<String, String>,
    private val source: PosGrantSource,
    private val authorizationDispatcher: ProductionAuthorizationDispatcher,
    private val callerContext: ThreadLocal<String>,
    private val refresh: (String, String?, ((String?, ProductionAuthorizationAcknowledgement?, String?) -> Unit)?) -> Unit,
    private val network: ProductionCommandNetwork,
    private val formats: ProductionWireFormats,
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {
    private val envelopeScopeKeys = formats.envelopeScopeKeys
    private val terminal = ProductionTerminal(reactContext, store, network, refreshRequests)
    private val printer = ProductionPrinter()
    private val hardware = ProductionHardware(reactContext)

    @ReactMethod
    fun connectReader(contextKey: String, promise: Promise) {
        val connectPromise = observeReaderConnect(promise)
        io.execute {
            // Any exception from the context or scope check counts as "no scope", so the caller
            // always gets AUTHORIZATION_REQUIRED instead of the underlying error.
            val authorizedScope = try {
                checkContext(contextKey)
                hardwareScope()
            } catch (_: Exception) {
                null
            }
            if (authorizedScope == null) {
                connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@execute
            }
            try {
                val config = request("GET", "/device/v1/config", null, signed = true, expectedScope = authorizedScope)
                // The scope can change while the config request is in flight, so it is checked
                // again before the config is used. All three checks reject the same way.
                if (hardwareScope() != authorizedScope) {
                    connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                    return@execute
                }
                // require is inline, so return@execute inside its message block ends the executor
                // task without throwing. This case therefore gets READER_CONNECTION_DISABLED and
                // never reaches the outer catch.
                require(config.getJSONObject("capabilities").getBoolean("readerConnectionEnabled")) {
                    connectPromise.reject("READER_CONNECTION_DISABLED", "Reader connection is disabled")
                    return@execute
                }
                val scope = config.getJSONObject("scope")
                require(scope.getString("environment") == "production")
                val locationId = scope.getString("terminalLocationId")
                ui.post {
                    // Between the io thread and the ui thread the scope may have changed again, so
                    // it is rechecked before any reader state is touched.
                    if (hardwareScope() != authorizedScope) {
                        connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                        return@post
                    }
                    try {
                        // At most one entry is kept: the map is cleared so only the newly
                        // authorized scope maps to this context key.
                        readerContexts.clear()
                        readerContexts[authorizedScope] = contextKey
                        terminal.connect(
                            locationId,
                            connectPromise,
                            { hardwareScope() == authorizedScope },
                            {
                                // Status callbacks are moved onto the ui thread and published only
                                // while the scope that started this connection is still current.
                                ui.post {
                                    if (hardwareScope() == authorizedScope) ProductionReaderStatus.notifySafely {
                                        publishReaderObservation(authorizedScope, terminal.status())
                                    }
                                }
                            },
                            authorizedScope,
                        ) { done -> awaitReaderAuthorization(contextKey, authorizedScope, done) }
                    } catch (_: Exception) {
                        // The failure code depends on whether the scope still matches. A scope
                        // change is reported differently from a plain connection failure.
                        connectPromise.reject(
                            ProductionReaderStatus.connectionFailureCode(hardwareScope() == authorizedScope),
                            "Reader connection is unavailable",
                        )
                    }
                }
            } catch (exception: Exception) {
                connectPromise.reject(
                    ProductionReaderStatus.connectionFailureCode(
                        hardwareScope() == authorizedScope,
                        (exception as? ProductionHttpFailure)?.code,
                    ),
                    "Reader connection could not be verified",
                )
            }
        }
    }

    @ReactMethod
    fun processPayment(
        contextKey: String,
        secret: String,
        intentId: String,
        expectedAmountAtomic: String,
        currency: String,
        paymentMethod: String,
        operationId: String,
        promise: Promise,
    ) {
        io.execute {
            val authorizedScope = try {
                checkContext(contextKey)
                hardwareScope()
            } catch (_: Exception) {
                null
            }
            if (authorizedScope == null) {
                promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@execute
            }
            try {
                ProductionPaymentIntentPolicy.expectedAmount(expectedAmountAtomic)
                // The operation id must be exactly 36 characters of lowercase hex digits and
                // dashes.
                require(operationId.matches(Regex("[a-f0-9-]{36}")))
                // Inside this block, refresh names the server's payment record, not the refresh
                // function passed to the constructor.
                val refresh = request(
                    "GET",
                    "/device/v1/payments/$operationId",
                    null,
                    signed = true,
                    expectedScope = authorizedScope,
                )
                val settings = store.read()
                // A payment proceeds only if several things agree: the scope is unchanged, the
                // stored pending operation id matches, and the caller's request matches the server
                // record. The server's scope must also equal the stored scope on every envelope
                // scope key. Any mismatch throws and is reported below.
                require(
                    hardwareScope() == authorizedScope &&
                        settings.optString("operation:payment:") == operationId &&
                        refresh.getString("operationId") == operationId &&
                        refresh.getString("environment") == "production" &&
                        ProductionPaymentIntentPolicy.actionable(
                            ProductionPaymentIntentPolicy.Action(
                                operationId,
                                expectedAmountAtomic,
                                currency,
                                paymentMethod,
                                intentId,
                                secret,
                            ),
                            ProductionPaymentIntentPolicy.Action(
                                refresh.optString("operationId"),
                                refresh.optString("amountAtomic"),
                                refresh.optString("currency"),
                                refresh.optString("paymentMethod", "card"),
                                refresh.optString("paymentIntentId"),
                                refresh.optString("clientSecret"),
                            ),
                            refresh.getString("paymentStatus"),
                        ) &&
                        envelopeScopeKeys.all { key ->
                            refresh.getJSONObject("scope").getString(key) == settings.getJSONObject("scope").getString(key)
                        },
                )
                require(paymentMethod in setOf("card", "tap", "wechat_pay"))
                ui.post {
                    if (hardwareScope() != authorizedScope) {
                        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                        return@post
                    }
                    terminal.process(
                        secret,
                        intentId,
                        expectedAmountAtomic,
                        currency,
                        paymentMethod,
                        promise,
                        authorizedScope,
                    ) { hardwareScope() == authorizedScope }
                }
            } catch (exception: Exception) {
                // The first code that applies is used: the unlock failure's code, then the code
                // mapped from the HTTP failure, then PAYMENT_SCOPE_REJECTED.
                promise.reject(
                    (exception as? PosUnlockFailure)?.code ?: ProductionHttpPolicy.authorizationCode(
                        (exception as? ProductionHttpFailure)?.code,
                    ) ?: "PAYMENT_SCOPE_REJECTED",
                    "This payment could not be verified; refresh the original payment",
                )
            }
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        // Any exception during the shutdown steps is reported as POS_LOCKED, so later steps may be
        // skipped.
        ui.post {
            try {
                hardware.closeAll()
                refreshRequests.retireAll()
                terminal.stop()
                promise.resolve(null)
            } catch (_: Exception) {
                promise.reject("POS_LOCKED", "Unlock this register to continue")
            }
        }
    }

    @ReactMethod
    fun cancelSdk(promise: Promise) {
        ui.post {
            try {
                terminal.cancel(promise)
            } catch (_: Exception) {
                promise.reject("SDK_CLEANUP_FAILED", "Payment reader cleanup did not complete")
            }
        }
    }

    @ReactMethod
    fun printReceipt(contextKey: String, receiptId: String, promise: Promise) {
        io.execute {
            try {
                checkContext(contextKey)
                // The context is set on a pooled executor thread. The finally block clears it so
                // that later tasks on the same thread do not inherit it.
                callerContext.set(contextKey)
                // Receipt ids are 1 to 255 characters from letters, digits, underscore and dash.
                // This keeps the id safe to place in the request path.
                require(receiptId.matches(Regex("[A-Za-z0-9_-]{1,255}")))
                val receipt = request("GET", "/device/v1/receipts/$receiptId", null, signed = true)
                require(
                    receipt.getString("receiptId") == receiptId &&
                        receipt.getString("environment") == "production" &&
                        receipt.getString("basis") in setOf(
                            "stripe_card_capture",
                            "stripe_wechat_pay_capture",
                            "stripe_alipay_capture",
                            "stripe_crypto_capture",
                        ) &&
                        receipt.getString("paymentStatus") == "succeeded" &&
                        receipt.getJSONArray("evidenceRefs").length() > 0,
                )
                // The context is checked again after the network call, so a context that changed
                // meanwhile stops the print.
                checkContext(contextKey)
                printer.print(receipt, promise)
            } catch (_: Exception) {
                promise.reject("RECEIPT_REJECTED", "A verified server receipt is required")
            } finally {
                callerContext.remove()
            }
        }
    }

    /**
     * Pause suspends hardware and stops discovery but does not call terminal.stop. Only destroy
     * and disconnect do that.
     */
    override fun onHostPause() {
        hardware.suspend()
        terminal.stopDiscovery()
    }

    override fun onHostResume() = Unit

    override fun onHostDestroy() {
        hardware.closeAll()
        terminal.stop()
    }

    private data class PendingObservation(
        val scope: String,
        val body: String,
    )
}
