// Stand-in for Stripe Terminal's callback and listener interfaces (com.stripe.stripeterminal.external.callable)
// that the app implements or receives.
package com.stripe.stripeterminal.external.callable

import com.stripe.stripeterminal.external.models.ConnectionStatus
import com.stripe.stripeterminal.external.models.ConnectionTokenException
import com.stripe.stripeterminal.external.models.DisconnectReason
import com.stripe.stripeterminal.external.models.PaymentIntent
import com.stripe.stripeterminal.external.models.Reader
import com.stripe.stripeterminal.external.models.TapToPayUpdateRequirement
import com.stripe.stripeterminal.external.models.TerminalException

interface Cancelable {
  val isCompleted: Boolean
  fun cancel(callback: Callback)
}

interface Callback {
  fun onSuccess()
  fun onFailure(e: TerminalException)
}

interface ConnectionTokenCallback {
  fun onSuccess(token: String)
  fun onFailure(e: ConnectionTokenException)
}

interface ConnectionTokenProvider {
  fun fetchConnectionToken(callback: ConnectionTokenCallback)
}

interface DiscoveryListener {
  fun onUpdateDiscoveredReaders(readers: List<Reader>)
}

interface PaymentIntentCallback {
  fun onSuccess(paymentIntent: PaymentIntent)
  fun onFailure(e: TerminalException)
}

interface ReaderCallback {
  fun onSuccess(reader: Reader)
  fun onFailure(e: TerminalException)
}

interface TapToPayReaderListener {
  fun onDisconnect(reason: DisconnectReason) {}
  fun onReaderReconnectStarted(reader: Reader, cancelReconnect: Cancelable, reason: DisconnectReason) {}
  fun onReaderReconnectSucceeded(reader: Reader) {}
  fun onReaderReconnectFailed(reader: Reader) {}
  fun onUpdateRequirementsAvailable(requirements: List<TapToPayUpdateRequirement>) {}
}

/**
 * Stripe's TerminalListener also has onPaymentStatusChange, which this stub lacks.
 */
interface TerminalListener {
  fun onConnectionStatusChange(status: ConnectionStatus) {}
}

/**
 * Empty here; Stripe's OfflineListener declares callbacks for offline status changes and forwarded
 * payments.
 */
interface OfflineListener
