// Stand-in for Stripe Terminal's Terminal singleton: this phone's one Tap to Pay reader (not simulated), its
// connection with a connection token from the app's provider, and PaymentIntents retrieved and processed
// through the Stripe service store shared with the POS API server (standin.StripeBackend).
package com.stripe.stripeterminal

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.stripe.stripeterminal.external.callable.Callback
import com.stripe.stripeterminal.external.callable.Cancelable
import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider
import com.stripe.stripeterminal.external.callable.DiscoveryListener
import com.stripe.stripeterminal.external.callable.OfflineListener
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
import com.stripe.stripeterminal.external.models.PaymentMethodType
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.ReaderSupportResult
import com.stripe.stripeterminal.external.models.TapUseCase
import com.stripe.stripeterminal.external.models.TerminalException
import com.stripe.stripeterminal.external.models.TerminalException.TerminalErrorCode
import com.stripe.stripeterminal.log.LogLevel
import com.stripe.stripeterminal.standin.StripeBackend
import java.util.UUID

class Terminal private constructor(
  private val context: Context,
  private val tokenProvider: ConnectionTokenProvider,
  private val listener: TerminalListener,
) {
  // Every state change and every callback happens on the main thread, as the SDK delivers them.
  private val main = Handler(Looper.getMainLooper())
  private var discovery: Operation? = null
  private var discoveryCallback: Callback? = null
  private var connecting: Any? = null
  private var connectingCallback: ReaderCallback? = null
  private var readerListener: TapToPayReaderListener? = null

  @Volatile var connectionStatus: ConnectionStatus = ConnectionStatus.NOT_CONNECTED
    private set

  @Volatile var connectedReader: Reader? = null
    private set

  private fun status(value: ConnectionStatus) {
    if (connectionStatus == value) return
    connectionStatus = value
    main.post { listener.onConnectionStatusChange(value) }
  }

  private inner class Operation(private val canceled: () -> Unit) : Cancelable {
    @Volatile override var isCompleted = false
      private set

    fun complete(): Boolean = !isCompleted.also { isCompleted = true }

    override fun cancel(callback: Callback) {
      main.post {
        if (!complete()) {
          callback.onFailure(TerminalException(TerminalErrorCode.CANCEL_FAILED, "The operation has already completed"))
        } else {
          canceled()
          callback.onSuccess()
        }
      }
    }
  }

  /** The phone's own NFC reader: Stripe's Tap to Pay needs Android 11 or later. */
  fun supportsReadersOfType(deviceType: DeviceType, discoveryConfiguration: DiscoveryConfiguration): ReaderSupportResult =
    if (deviceType == DeviceType.TAP_TO_PAY_DEVICE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      ReaderSupportResult.NotSupported(
        TerminalException(TerminalErrorCode.TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION, "Tap to Pay needs Android 11 or later"),
      )
    } else {
      ReaderSupportResult.Supported
    }

  fun discoverReaders(config: DiscoveryConfiguration, discoveryListener: DiscoveryListener, callback: Callback): Cancelable {
    val tapToPay = config as? DiscoveryConfiguration.TapToPayDiscoveryConfiguration
      ?: throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "Only Tap to Pay discovery is available")
    if (connectedReader != null || connecting != null) {
      throw TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "A reader is already connected")
    }
    if (discovery?.isCompleted == false) {
      throw TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "Discovery is already running")
    }
    lateinit var operation: Operation
    operation = Operation {
      if (discovery === operation) status(ConnectionStatus.NOT_CONNECTED)
      callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Discovery was canceled"))
    }
    discovery = operation
    discoveryCallback = callback
    status(ConnectionStatus.DISCOVERING)
    main.post {
      if (!operation.isCompleted) {
        val serial = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: Build.FINGERPRINT
        discoveryListener.onUpdateDiscoveredReaders(
          listOf(Reader(null, "ttp-" + UUID.nameUUIDFromBytes(serial.toByteArray()), DeviceType.TAP_TO_PAY_DEVICE, tapToPay.isSimulated)),
        )
      }
    }
    return operation
  }

  fun connectReader(reader: Reader, config: ConnectionConfiguration, connectionCallback: ReaderCallback) {
    val tapToPay = config as? ConnectionConfiguration.TapToPayConnectionConfiguration
      ?: throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A Tap to Pay connection configuration is required")
    val location = (tapToPay.useCase as? TapUseCase.Pay)?.locationId
    if (location.isNullOrEmpty() || reader.deviceType != DeviceType.TAP_TO_PAY_DEVICE) {
      throw TerminalException(TerminalErrorCode.INVALID_REQUIRED_PARAMETER, "A Tap to Pay reader and a location are required")
    }
    if (connectedReader != null || connecting != null) {
      throw TerminalException(TerminalErrorCode.ALREADY_CONNECTED_TO_READER, "A reader is already connected")
    }
    // Connecting ends a running discovery.
    val discovered = discoveryCallback
    discovery?.takeIf { it.complete() }?.let { main.post { discovered?.onSuccess() } }
    val attempt = Any()
    connecting = attempt
    connectingCallback = connectionCallback
    status(ConnectionStatus.CONNECTING)
    fun finish(token: String?, failure: TerminalException?) = main.post {
      if (connecting !== attempt) return@post
      connecting = null
      connectingCallback = null
      // A connection token is good for one connection, and only if the POS API server issued it.
      val error = failure ?: TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "Invalid connection token")
        .takeUnless { token != null && StripeBackend.redeemConnectionToken(token) }
      if (error != null) {
        status(ConnectionStatus.NOT_CONNECTED)
        connectionCallback.onFailure(error)
      } else {
        val connected = Reader("tmr_" + UUID.randomUUID().toString().replace("-", ""), reader.serialNumber, reader.deviceType, reader.isSimulated)
        connectedReader = connected
        // autoReconnectOnUnexpectedDisconnect is ignored and no reconnect callback is ever made,
        // unlike the real SDK, which by default tries to reconnect after an unexpected disconnect.
        readerListener = tapToPay.tapToPayReaderListener
        status(ConnectionStatus.CONNECTED)
        connectionCallback.onSuccess(connected)
      }
    }
    tokenProvider.fetchConnectionToken(
      object : ConnectionTokenCallback {
        override fun onSuccess(token: String) {
          finish(token, null)
        }

        override fun onFailure(e: ConnectionTokenException) {
          finish(null, TerminalException(TerminalErrorCode.CONNECTION_TOKEN_PROVIDER_ERROR, e.message ?: "Connection token unavailable", e))
        }
      },
    )
  }

  fun disconnectReader(callback: Callback) {
    main.post {
      val pending = connectingCallback
      val listener = readerListener
      if (connectedReader == null && pending == null) {
        callback.onFailure(TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected"))
        return@post
      }
      connecting = null
      connectingCallback = null
      connectedReader = null
      readerListener = null
      status(ConnectionStatus.NOT_CONNECTED)
      pending?.onFailure(TerminalException(TerminalErrorCode.CANCELED, "The connection was canceled"))
      callback.onSuccess()
      listener?.onDisconnect(DisconnectReason.DISCONNECT_REQUESTED)
    }
  }

  fun retrievePaymentIntent(clientSecret: String, callback: PaymentIntentCallback) {
    main.post {
      val intent = StripeBackend.byClientSecret(clientSecret)
      if (intent == null) {
        callback.onFailure(TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "No such payment_intent"))
      } else {
        callback.onSuccess(intent.model())
      }
    }
  }

  /** Collects the card tapped on the phone and confirms the PaymentIntent with Stripe. */
  fun processPaymentIntent(paymentIntent: PaymentIntent, callback: PaymentIntentCallback): Cancelable {
    val operation = Operation { callback.onFailure(TerminalException(TerminalErrorCode.CANCELED, "Payment collection was canceled")) }
    main.post {
      if (operation.isCompleted) return@post
      val reader = connectedReader
      val intent = StripeBackend.byClientSecret(paymentIntent.clientSecret)
      val result = when {
        reader == null -> TerminalException(TerminalErrorCode.NOT_CONNECTED_TO_READER, "No reader is connected")
        intent == null -> TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "No such payment_intent")
        else -> try {
          // No card is read here: the stub logs the amount and confirms at once, whereas the real
          // SDK waits for a contactless card to be tapped on the phone before confirming.
          println("[reader] card presented on ${reader.serialNumber} for ${intent.id}: ${intent.amount} ${intent.currency}")
          StripeBackend.process(intent).model()
        } catch (_: IllegalStateException) {
          TerminalException(TerminalErrorCode.STRIPE_API_ERROR, "This PaymentIntent cannot be processed")
        }
      }
      operation.complete()
      if (result is PaymentIntent) callback.onSuccess(result) else callback.onFailure(result as TerminalException)
    }
    return operation
  }

  private fun StripeBackend.Intent.model() =
    PaymentIntent(id, amount, currency, livemode, paymentMethodTypes.map { PaymentMethodType.valueOf(it.uppercase()) }, clientSecret)

  companion object {
    @Volatile private var instance: Terminal? = null

    /** A Terminal belongs to the application (the process) that made it. */
    internal fun applicationCreated() {
      instance = null
    }

    val isInitialized: Boolean
      get() = instance != null

    @JvmStatic
    fun getInstance(): Terminal = instance ?: throw IllegalStateException("Terminal.init must be called first")

    // logLevel, offlineListener and localeConfig are accepted but ignored here; the real SDK uses
    // the log level for its own logging and reports offline-mode events to the offline listener.
    @JvmStatic
    fun init(
      context: Context,
      logLevel: LogLevel,
      tokenProvider: ConnectionTokenProvider,
      listener: TerminalListener,
      offlineListener: OfflineListener?,
      localeConfig: LocaleConfig? = null,
    ) {
      if (TerminalApplicationDelegate.application == null) {
        throw TerminalException(TerminalErrorCode.UNEXPECTED_SDK_ERROR, "TerminalApplicationDelegate.onCreate must run in Application.onCreate")
      }
      synchronized(this) {
        check(instance == null) { "Terminal is already initialized" }
        instance = Terminal(context.applicationContext, tokenProvider, listener)
      }
    }
  }
}
