// Stand-in for Stripe Terminal's models (com.stripe.stripeterminal.external.models) that the app reads or builds.
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.callable.TapToPayReaderListener

enum class ConnectionStatus { NOT_CONNECTED, DISCOVERING, CONNECTING, RECONNECTING, CONNECTED }

/**
 * Only Tap to Pay here; Stripe's DeviceType also lists its Bluetooth and internet card readers.
 */
enum class DeviceType { TAP_TO_PAY_DEVICE }

enum class DisconnectReason { DISCONNECT_REQUESTED }

enum class PaymentMethodType { CARD_PRESENT }

sealed class DiscoveryConfiguration {
  class TapToPayDiscoveryConfiguration(val isSimulated: Boolean = false) : DiscoveryConfiguration()
}

sealed interface TapUseCase {
  class Pay(val locationId: String) : TapUseCase
}

sealed class ConnectionConfiguration {
  class TapToPayConnectionConfiguration(
    val useCase: TapUseCase,
    val autoReconnectOnUnexpectedDisconnect: Boolean = true,
    val tapToPayReaderListener: TapToPayReaderListener?,
  ) : ConnectionConfiguration()
}

sealed class LocaleConfig {
  object CardLanguagePreferenceIfAvailable : LocaleConfig()
}

class TapToPayUpdateRequirement

sealed class ReaderSupportResult {
  abstract val isSupported: Boolean
  abstract val error: TerminalException?

  object Supported : ReaderSupportResult() {
    override val isSupported = true
    override val error: TerminalException? = null
  }

  class NotSupported(override val error: TerminalException) : ReaderSupportResult() {
    override val isSupported = false
  }
}

class Reader(
  val id: String?,
  val serialNumber: String?,
  val deviceType: DeviceType,
  val isSimulated: Boolean,
)

class PaymentIntent(
  val id: String?,
  val amount: Long,
  val currency: String?,
  val livemode: Boolean,
  val paymentMethodTypes: List<PaymentMethodType>,
  internal val clientSecret: String,
)

class ConnectionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause)

class TerminalException(
  val errorCode: TerminalErrorCode,
  val errorMessage: String,
  cause: Throwable? = null,
) : Exception(errorMessage, cause) {
  /**
   * Only the codes this stub raises; Stripe's TerminalErrorCode has many more.
   */
  enum class TerminalErrorCode {
    CANCELED,
    CANCEL_FAILED,
    ALREADY_CONNECTED_TO_READER,
    NOT_CONNECTED_TO_READER,
    CONNECTION_TOKEN_PROVIDER_ERROR,
    INVALID_REQUIRED_PARAMETER,
    STRIPE_API_ERROR,
    TAP_TO_PAY_UNSUPPORTED_ANDROID_VERSION,
    UNEXPECTED_SDK_ERROR,
  }
}
