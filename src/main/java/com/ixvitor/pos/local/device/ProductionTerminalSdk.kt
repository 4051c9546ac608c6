/*
 * Describes the card-reader SDK that the terminal drives: initialization, checking Tap to Pay
 * support, discovering and connecting readers, disconnecting, and retrieving and processing
 * payment intents. Results come back through done callbacks that carry a result and an error
 * string. Discovery and processing return a Cancelable. Connecting registers a ReaderListener for
 * later connection events.
 */
package com.ixvitor.pos.local.device

interface ProductionTerminalSdk {
    val initialized: Boolean
    /**
     * ConnectionReaderListener accepts a reconnect only when this equals the exact string
     * CONNECTED.
     */
    val connectionStatus: String
    /**
     * A null value is treated as a failed reconnect by ConnectionReaderListener.
     */
    val connectedReader: ReaderHandle?

    @Throws(ProductionReaderSdkFailure::class)
    fun initialize(token: ((String?, String?) -> Unit) -> Unit, statusChanged: () -> Unit)
    @Throws(ProductionReaderSdkFailure::class, InterruptedException::class)
    fun supportsTapToPay(): Support
    @Throws(ProductionReaderSdkFailure::class)
    fun discover(readers: (List<ReaderHandle>) -> Unit, done: (String?) -> Unit): Cancelable
    @Throws(ProductionReaderSdkFailure::class)
    fun retrievePaymentIntent(secret: String, done: (IntentHandle?, String?) -> Unit)
    @Throws(ProductionReaderSdkFailure::class)
    fun processPaymentIntent(intent: IntentHandle, done: (IntentHandle?, String?) -> Unit): Cancelable
    @Throws(ProductionReaderSdkFailure::class)
    fun connect(reader: ReaderHandle, location: String, listener: ReaderListener, done: (ReaderHandle?, String?) -> Unit)
    @Throws(ProductionReaderSdkFailure::class)
    fun disconnect(done: (String?) -> Unit)

    interface Cancelable {
        // This reports whether the operation has already finished. cancel reports its own outcome
        // through done.
        val isCompleted: Boolean
        @Throws(ProductionReaderSdkFailure::class)
        fun cancel(done: (String?) -> Unit)
    }

    data class Support(val supported: Boolean, val errorCode: String? = null)
    /**
     * After a reconnect, a simulated reader fails the check in ConnectionReaderListener.
     */
    data class ReaderHandle(
        val id: String?,
        val serial: String?,
        val simulated: Boolean,
        val opaque: Any? = null,
    )
    data class IntentHandle(
        val id: String?,
        val amount: Long,
        val currency: String?,
        val livemode: Boolean,
        val methodTypes: Set<String>,
        val opaque: Any? = null,
    )
    /**
     * ConnectionReaderListener implements these events and ignores any that arrive after its
     * attempt has left the CONNECTED phase.
     */
    interface ReaderListener {
        fun disconnected(reason: String)
        fun reconnectStarted(reason: String)
        fun reconnectSucceeded(reader: ReaderHandle)
        fun reconnectFailed(reader: ReaderHandle)
    }
}
