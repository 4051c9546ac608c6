package com.ixvitor.pos.local.device

import android.os.Handler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class ProductionPosModule(
  private val context: ReactApplicationContext,
  private val io: ExecutorService,
  private val ui: Handler
) : ReactContextBaseJavaModule(context), LifecycleEventListener {

  @ReactMethod
  fun clearPayment(contextKey: String, id: String, promise: Promise) {
    scopedTask(contextKey, promise) {
      val unlockGeneration = NativePosUnlock.generation(context)
      val boundScope = hardwareScope() ?: throw IllegalStateException("AUTHORIZATION_REQUIRED")
      val archivedPayment = retirementPayment(id, boundScope)
      val accepted = store.read()
      val archivedRefundId = accepted.optString("operation:refund:$id").ifEmpty { null }
      val activeSession = session()
      val owner = envelopeOwner(activeSession, accepted)
      // The hardware identity must match the bound scope before any archived data is trusted for
      // the decision.
      require(hardwareIdentity(activeSession, accepted) == boundScope)
      // Kept as a string so the update block can compare it byte-for-byte against the stored
      // envelope.
      val refundJson = if (archivedRefundId == null) null else accepted.optJSONObject("envelope:refund:$archivedRefundId")?.toString()
      val refund = if (refundJson == null) null else JSONObject(refundJson).run {
        require(ProductionOperationEnvelope.archiveActorMatches(jsonStrings(getString("ownerIdentity")), jsonStrings(owner)))
        val input = refundInput(this)
        val archivedRefund = ProductionOperationEnvelope.Refund(getString("refundOperationId"), input)
        // The `!!` inside cannot fail, because refundJson is non-null only when archivedRefundId
        // is non-null.
        ProductionOperationEnvelope.requireRefundArchive(
          archivedRefund,
          archivedRefundId!!,
          id,
          envelopeScope(accepted),
          archivedPayment.getString("amountAtomic")
        )
        archivedRefund
      }
      var refundRetired = false
      var refundUncertain = false
      // A failed lookup is tolerated only in narrow cases: an HTTP failure either marks the refund
      // retired or, when an archived refund exists, uncertain; everything else propagates and
      // nothing is detached.
      val refundPayload = if (archivedRefundId == null) null else try {
        retirementRefund(archivedRefundId, archivedPayment, boundScope)
      } catch (failure: ProductionHttpFailure) {
        if (ProductionOperationEnvelope.missingRefundMayRetire(
            archivedPayment.getString("paymentStatus"),
            archivedPayment.getString("amountAtomic"),
            archivedPayment.getString("refundedAtomic"),
            failure.code
          )
        ) {
          refundRetired = true
        } else if (refund != null && ProductionOperationEnvelope.refundLookupMayRemainUncertain(archivedPayment.getString("paymentStatus"), failure.code)) {
          refundUncertain = true
        } else {
          throw failure
        }
        null
      } catch (failure: IOException) {
        // A transport failure is tolerated only for a succeeded payment with a verified archived
        // refund, and then only as uncertain.
        if (
          archivedPayment.getString("paymentStatus") != "succeeded" ||
            refund == null
        ) throw failure
        refundUncertain = true
        null
      }
      val diagnostic = archivedPayment.optJSONObject("providerDiagnostic")
      // The flag passed here is true when any provider identifier is stored with a non-null value.
      val rejectionBeforeProviderAction = ProductionOperationEnvelope.verifiedPreCreationRejection(
        archivedPayment.getString("paymentStatus"),
        diagnostic?.optString("outcome"),
        diagnostic?.let { it.optInt("httpStatus") },
        diagnostic?.optString("errorType"),
        diagnostic?.optString("source"),
        diagnostic?.optString("code"),
        listOf("paymentIntentId", "checkoutSessionId", "nextAction", "clientSecret", "receiptId")
          .any { archivedPayment.has(it) && !archivedPayment.isNull(it) },
        archivedPayment.getString("refundedAtomic"),
        archivedPayment.getString("accountingStatus")
      )
      // The session is read again so the checks inside the update use the session current at write
      // time, not the one read before the lookups.
      val activatedSession = session()
      // The stored state is checked again against what was read above before the payment is detached
      store.update { current ->
        NativePosUnlock.requireGeneration(context, unlockGeneration)
        envelopeOwner(activatedSession, current)
        require(hardwareIdentity(activatedSession, current) == boundScope)
        require(current.optString("operation:refund:$id").ifEmpty { null } == archivedRefundId)
        // The refund envelope is compared as the exact JSON text read earlier, so any change to it
        // since the decision inputs were built fails the update instead of applying stale
        // conclusions.
        if (archivedRefundId != null) require(current.optJSONObject("envelope:refund:$archivedRefundId")?.toString() == refundJson)
        val cashierDecision = ProductionOperationEnvelope.cashierDetach(
          operationId = current.optString("operation:payment:").ifEmpty { null },
          sale = id,
          paymentStatus = archivedPayment.getString("paymentStatus"),
          rejectionBeforeProviderAction = rejectionBeforeProviderAction,
          releasedStatus = refundPayload?.getString("status"),
          refundOperationId = archivedRefundId,
          archivedRefund = refund,
          archivedStoreScope = envelopeScope(current),
          paymentAmount = archivedPayment.getString("amountAtomic"),
          refundLookupUncertain = refundUncertain
        )
        current.remove("operation:payment:")
        current.remove("envelope:payment:$id")
        current.remove("operation:cancel:$id")
        // Payment keys above are always removed; the refund envelope survives when the cashier
        // decision asks to preserve it.
        if (archivedRefundId != null && !cashierDecision.preserveRefund) {
          current.remove("envelope:refund:$archivedRefundId")
          // The refund pointer is dropped only when the refund is confirmed retired or succeeded
          // and the refunded amount equals the payment amount; a partial refund keeps it.
          if ((refundRetired || refundPayload?.getString("status") == "succeeded") && archivedPayment.getString("refundedAtomic") == archivedPayment.getString("amountAtomic")) {
            current.remove("operation:refund:$id")
          }
        }
      }
      null
    }
  }

  @ReactMethod
  fun openHardwareSession(contextKey: String, sessionId: String, promise: Promise) {
    ui.post {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@post
      }
      try {
        // The session is begun before the config request, so every failure path below closes it.
        hardware.begin(sessionId)
        io.execute {
          try {
            request("GET", "/device/v1/config", null, true, expectedScope)
            ui.post {
              // The scope can change during the config request; the session is closed, not
              // authorized, if it no longer matches.
              if (hardwareScope() != expectedScope) {
                hardware.close(sessionId)
                promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
                return@post
              }
              try {
                promise.resolve(hardware.authorize(sessionId, expectedScope))
              } catch (_: Exception) {
                promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
              }
            }
          } catch (failure: Exception) {
            ui.post { hardware.close(sessionId) }
            // The failure code compares the scope captured at start with the scope now, alongside
            // any HTTP status.
            promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device information could not be refreshed")
          }
        }
      } catch (_: Exception) {
        promise.reject("HARDWARE_UNAVAILABLE", "Device information is unavailable")
      }
    }
  }

  @ReactMethod
  fun resumeHardwareSession(contextKey: String, sessionId: String, promise: Promise) {
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        ui.post { hardware.close(sessionId) }
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            hardware.close(sessionId)
            promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          try {
            hardware.resume(sessionId, expectedScope)
            promise.resolve(null)
          } catch (_: Exception) {
            promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
          }
        }
      } catch (failure: Exception) {
        ui.post { hardware.close(sessionId) }
        promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device information could not be refreshed")
      }
    }
  }

  @ReactMethod
  fun closeHardwareSession(sessionId: String, promise: Promise) {
    ui.post {
      hardware.close(sessionId)
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun scanBarcode(contextKey: String, sessionId: String, requestId: String, promise: Promise) {
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        ui.post { hardware.close(sessionId) }
        promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            hardware.close(sessionId)
            promise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          // The promise is handed over and settled by the scan, not here.
          hardware.scan(sessionId, requestId, promise)
        }
      } catch (failure: Exception) {
        ui.post { hardware.close(sessionId) }
        promise.reject(ProductionHardwareFailure.failureCode(expectedScope, hardwareScope(), (failure as? ProductionHttpFailure)?.code), "Device access could not be refreshed")
      }
    }
  }

  @ReactMethod
  fun cancelScan(sessionId: String, requestId: String, promise: Promise) {
    ui.post {
      hardware.cancel(sessionId, requestId)
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getPrinterStatus(sessionId: String, promise: Promise) {
    ui.post {
      if (!hardware.isAllowed(sessionId)) {
        promise.reject("HARDWARE_SESSION_UNAVAILABLE", "Open the device page again")
        return@post
      }
      // The lambda lets the status read re-check the session when it completes, since it may be
      // closed meanwhile.
      printer.readStatus(promise) { hardware.isAllowed(sessionId) }
    }
  }

  @ReactMethod
  fun readerUiReceived(contextKey: String, scope: String, promise: Promise) {
    ui.post {
      if (NativeOperatorProfiles.contextKey(context) == contextKey && hardwareScope() == scope) {
        recordReaderDiagnostic("UI_STATE", "succeeded")
      }
      // Resolves even on a context or scope mismatch; only the diagnostic is skipped.
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun readerScopeKey(contextKey: String, promise: Promise) {
    scopedTask(contextKey, promise) {
      hardwareScope() ?: throw PosUnlockFailure("AUTHORIZATION_REQUIRED")
    }
  }

  @ReactMethod
  fun getReaderStatus(contextKey: String, result: Promise) {
    // Every outcome below settles connectPromise rather than result directly.
    val connectPromise = observeReaderConnect(result, "CONFIG")
    io.execute {
      val expectedScope = try {
        checkContext(contextKey)
        hardwareScope()
      } catch (_: Exception) {
        null
      }
      if (expectedScope == null) {
        connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
        return@execute
      }
      try {
        val configuration = request("GET", "/device/v1/config", null, true, expectedScope)
        ui.post {
          if (hardwareScope() != expectedScope) {
            connectPromise.reject("AUTHORIZATION_REQUIRED", "Device access could not be verified")
            return@post
          }
          try {
            val status = terminal.status(true)
            connectPromise.resolve(Arguments.makeNativeMap(status + mapOf("configuration" to map(configuration))))
            // Published only after the matching-scope check and a successful status read.
            publishReaderObservation(expectedScope, status)
          } catch (failure: Exception) {
            connectPromise.reject(
              ProductionReaderStatus.failureCode(hardwareScope() == expectedScope),
              "Reader status is unavailable"
            )
          }
        }
      } catch (failure: Exception) {
        connectPromise.reject(
          ProductionReaderStatus.failureCode(
            hardwareScope() == expectedScope,
            (failure as? ProductionHttpFailure)?.code
          ),
          "Reader status could not be verified"
        )
      }
    }
  }
}
