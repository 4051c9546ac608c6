/*
 * Adapts the Stripe Terminal SDK singleton to the ProductionTerminalSdk interface for Tap to Pay
 * on this device. The expected order is: initialize once with a token supplier and a status hook,
 * check support, discover readers, connect with a location, then retrieve and process payment
 * intents, and finally disconnect. SDK readers and intents are wrapped in handles whose opaque
 * field keeps the SDK object, so later calls can unwrap it. Asynchronous results reach done
 * callbacks as either a value or an error code name. TerminalExceptions thrown synchronously by
 * the operation methods are rethrown as ProductionReaderSdkFailure carrying that code name.
 */
package com.ixvitor.pos.local.device

import com.facebook.react.bridge.ReactApplicationContext
import com.stripe.stripeterminal.Terminal
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.PaymentIntentCallback
import com.stripe.stripeterminal.external.callable.ReaderCallback
import com.stripe.stripeterminal.external.callable.TapToPayReaderListener
import com.stripe.stripeterminal.external.callable.TerminalListener
import com.stripe.stripeterminal.external.models.ConnectionConfiguration
import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DeviceType
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.DiscoveryConfiguration
import com.stripe.stripeterminal.external.models.LocaleConfig
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapToPayUpdateRequirement
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.log.LogLevel

/**
 * Holds only the React application context handed to Terminal.init; all other state lives in the
 * Terminal singleton.
 */
class StripeProductionTerminalSdk(private val context: ReactApplicationContext) :
  ProductionTerminalSdk {
  /**
   * Reads the SDK's own init flag, so it turns true after the first successful Terminal.init in
   * this process.
   */
  override val initialized: Boolean
    get() = Terminal.isInitialized

  /**
   * Guarded on `initialized` so reading state before `initialize` yields NOT_CONNECTED instead of
   * touching the `Terminal` singleton.
   */
  override val connectionStatus: String
    get() = if (initialized) Terminal.getInstance().connectionStatus.name else "NOT_CONNECTED"

  /**
   * Null both before initialization and when no reader is connected; otherwise each read builds a
   * fresh handle through toHandle.
   */
  override val connectedReader: ProductionTerminalSdk.ReaderHandle?
    get() =
      if (initialized) {
        Terminal.getInstance().connectedReader?.toHandle()
      } else {
        null
      }

  override fun initialize(
    token: (((String?, String?) -> Unit) -> Unit),
    statusChanged: () -> Unit,
  ) {
    // Repeat calls return early, so the token supplier and status hook from the first call stay in
    // effect and later ones are dropped.
    if (initialized) return
    try {
      Terminal.init(
        context,
        LogLevel.ERROR,
        object : ConnectionTokenProvider {
          override fun fetchConnectionToken(callback: ConnectionTokenCallback) {
            // The supplier is given a reply function it may call later; a non-null value goes to
            // the SDK as the token, otherwise the code, or a default message, becomes a
            // ConnectionTokenException.
            token { value, code ->
              if (value != null) {
                callback.onSuccess(value)
              } else {
                callback.onFailure(ConnectionTokenException(code ?: "Connection token unavailable"))
              }
            }
          }
        },
        object : TerminalListener {
          override fun onConnectionStatusChange(status: ConnectionStatus) {
            // The new status is not passed on; the hook must read connectionStatus to see its
            // name.
            statusChanged()
          }
        },
        null,
        LocaleConfig.CardLanguagePreferenceIfAvailable,
      )
    } catch (error: TerminalException) {
      // Init errors use the same mapping as the other methods here: a ProductionReaderSdkFailure
      // holding the SDK error code name.
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }
  }

  override fun supportsTapToPay(): ProductionTerminalSdk.Support =
    try {
      // Unlike connectionStatus, this call is not guarded on initialized, so initialize must come
      // first; it passes the same discovery configuration that discover uses.
      val result =
        Terminal.getInstance()
          .supportsReadersOfType(
            DeviceType.TAP_TO_PAY_DEVICE,
            DiscoveryConfiguration.TapToPayDiscoveryConfiguration(false),
          )
      // The reason is the SDK error code name when the result carries an error, else null.
      ProductionTerminalSdk.Support(result.isSupported, result.error?.errorCode?.name)
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }

  override fun discover(
    readers: (List<ProductionTerminalSdk.ReaderHandle>) -> Unit,
    done: (String?) -> Unit,
  ): ProductionTerminalSdk.Cancelable =
    try {
      // Each update hands the listener the full list of readers the SDK currently reports, mapped
      // to handles; done receives null on success or the error code name.
      val discovery =
        Terminal.getInstance()
          .discoverReaders(
            DiscoveryConfiguration.TapToPayDiscoveryConfiguration(false),
            object : DiscoveryListener {
              override fun onUpdateDiscoveredReaders(value: List<Reader>) {
                readers(value.map { it.toHandle() })
              }
            },
            callback(done),
          )
      discovery.cancelable()
    } catch (error: SecurityException) {
      // A SecurityException from the SDK maps to a fixed code rather than an SDK error name.
      throw ProductionReaderSdkFailure("READER_PERMISSION_REQUIRED")
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }

  override fun connect(
    reader: ProductionTerminalSdk.ReaderHandle,
    location: String,
    listener: ProductionTerminalSdk.ReaderListener,
    done: (ProductionTerminalSdk.ReaderHandle?, String?) -> Unit,
  ) {
    try {
      // The handle must wrap an SDK `Reader`, as produced by `toHandle`. Any other handle fails
      // before the SDK is called.
      val sdkReader = reader.opaque as? Reader ?: throw ProductionReaderSdkFailure("READER_UNAVAILABLE")
      // The outcome of connecting arrives through done, while the listener receives later
      // disconnect and reconnect events for this reader as reason names or handles.
      Terminal.getInstance()
        .connectReader(
          sdkReader,
          ConnectionConfiguration.TapToPayConnectionConfiguration(
            TapUseCase.Pay(location),
            true,
            object : TapToPayReaderListener {
              override fun onDisconnect(reason: DisconnectReason) {
                listener.disconnected(reason.name)
              }

              override fun onReaderReconnectStarted(
                reader: Reader,
                cancelReconnect: Cancelable,
                reason: DisconnectReason,
              ) {
                // The SDK's cancelReconnect handle is not forwarded, so the listener only learns
                // the reason.
                listener.reconnectStarted(reason.name)
              }

              override fun onReaderReconnectSucceeded(reader: Reader) {
                listener.reconnectSucceeded(reader.toHandle())
              }

              override fun onReaderReconnectFailed(reader: Reader) {
                listener.reconnectFailed(reader.toHandle())
              }

              override fun onUpdateRequirementsAvailable(requirements: List<TapToPayUpdateRequirement>) = Unit
            },
          ),
          object : ReaderCallback {
            override fun onSuccess(value: Reader) {
              done(value.toHandle(), null)
            }

            override fun onFailure(error: TerminalException) {
              done(null, error.errorCode.name)
            }
          },
        )
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }
  }

  /**
   * done receives null when the SDK reports success, or the error code name.
   */
  override fun disconnect(done: (String?) -> Unit) {
    try {
      Terminal.getInstance().disconnectReader(callback(done))
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }
  }

  override fun retrievePaymentIntent(
    secret: String,
    done: (ProductionTerminalSdk.IntentHandle?, String?) -> Unit,
  ) {
    try {
      // The secret goes straight to the SDK; the handle built by toIntentHandle is the kind
      // processPaymentIntent later accepts.
      Terminal.getInstance().retrievePaymentIntent(secret, intentCallback(done))
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }
  }

  override fun processPaymentIntent(
    intent: ProductionTerminalSdk.IntentHandle,
    done: (ProductionTerminalSdk.IntentHandle?, String?) -> Unit,
  ): ProductionTerminalSdk.Cancelable =
    try {
      // Only handles built by `toIntentHandle` carry a `PaymentIntent`. Any other handle is rejected
      // before processing starts.
      val sdkIntent = intent.opaque as? PaymentIntent ?: throw ProductionReaderSdkFailure("PAYMENT_SCOPE_REJECTED")
      // The returned wrapper lets the caller cancel processing; done receives the updated intent
      // as a new handle or an error name.
      Terminal.getInstance().processPaymentIntent(sdkIntent, callback = intentCallback(done)).cancelable()
    } catch (error: TerminalException) {
      throw ProductionReaderSdkFailure(error.errorCode.name)
    }

  /**
   * Keeps the SDK Reader itself as the opaque value so connect can unwrap it, and copies id,
   * serial number and simulated flag for callers.
   */
  private fun Reader.toHandle(): ProductionTerminalSdk.ReaderHandle =
    ProductionTerminalSdk.ReaderHandle(id, serialNumber, isSimulated, this)

  /**
   * Payment method types become a set of enum names, so duplicates collapse: for example, a list
   * with CARD_PRESENT twice yields a one-element set.
   */
  private fun PaymentIntent.toIntentHandle(): ProductionTerminalSdk.IntentHandle =
    ProductionTerminalSdk.IntentHandle(
      id,
      amount,
      currency,
      livemode,
      paymentMethodTypes.map { it.name }.toSet(),
      this,
    )

  /**
   * Wraps an SDK Cancelable. Cancel outcomes reach done as null or an error code name, and
   * synchronous SDK exceptions are rethrown as ProductionReaderSdkFailure.
   */
  private fun com.stripe.stripeterminal.external.callable.Cancelable.cancelable(): ProductionTerminalSdk.Cancelable =
    object : ProductionTerminalSdk.Cancelable {
      // `isCompleted` here reads the wrapped SDK cancelable's property.
      override val isCompleted: Boolean get() = this@cancelable.isCompleted

      override fun cancel(done: (String?) -> Unit) {
        try {
          this@cancelable.cancel(callback(done))
        } catch (error: TerminalException) {
          throw ProductionReaderSdkFailure(error.errorCode.name)
        }
      }
    }

  /**
   * Shared adapter for SDK calls with no result value: null means success, and any string is the
   * error code name.
   */
  private fun callback(done: (String?) -> Unit): Callback =
    object : Callback {
      override fun onSuccess() = done(null)

      override fun onFailure(error: TerminalException) = done(error.errorCode.name)
    }

  /**
   * Exactly one of the two done arguments is non-null: the intent handle on success, or the error
   * code name on failure.
   */
  private fun intentCallback(done: (ProductionTerminalSdk.IntentHandle?, String?) -> Unit): PaymentIntentCallback =
    object : PaymentIntentCallback {
      override fun onSuccess(value: PaymentIntent) = done(value.toIntentHandle(), null)

      override fun onFailure(error: TerminalException) = done(null, error.errorCode.name)
    }
}
