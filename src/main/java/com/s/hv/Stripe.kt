/*
 * Serializes a Wire message and hands the bytes to Connect.Billing with the Build on the given
 * coroutine context, then notifies observers of a content URI taken from the Build, reporting
 * success as a Boolean rather than throwing. The serializing method is looked up reflectively by a
 * name that the companion's decode builds from an encoded string, one character at a time through
 * two reflectively obtained static helpers, followed by an optional rotation and reversal.
 */
package com.s.hv

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import com.s.eh.You
import com.squareup.wire.Message

import java.lang.reflect.Method

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext

class Stripe<T : Message<T, *>>(
    private val context: Context,
    private val dispatchContext: CoroutineContext,
    private val build: Build
) {
    /**
     * Any exception from reflection, serialization, storage or notification is caught by
     * runCatching and returned as false; true means every step completed.
     */
    suspend fun Billing(message: T): Boolean = runCatching {
        withContext(dispatchContext) {
            val bytes = try {
                val rotation = (ViewConfiguration.getDoubleTapTimeout() shr 16) + 1
                val offset = TextUtils.lastIndexOf("", '0') + 235
                val length = -16777210 - Color.rgb(0, 0, 0)
                // The serializing method of Message is looked up by its encoded name
                Message::class.java
                    .getMethod(decode(rotation, offset, length, "\ufffe\ufffe\ufffd\b\ufffc\u0007", true))
                    .invoke(message) as ByteArray
            } catch (e: Throwable) {
                // Rethrows the cause so the underlying failure, not the reflection wrapper,
                // reaches runCatching.
                throw e.cause ?: e
            }
            Connect.Billing(build, bytes)
        }
        // Runs after withContext returns, so observers are notified only once Connect.Billing has
        // finished without throwing.
        context.contentResolver.notifyChange(
            build.Dashboard().Dashboard(),
            null
        )
        true
    }.getOrDefault(false)

    private companion object {
        const val DECODE_KEY = -189568620

        /** Decodes an encoded string through the reflective helpers of com.s.g.Billing. */
        fun decode(rotation: Int, offset: Int, length: Int, encoded: String, reverse: Boolean): String {
            val chars = encoded.toCharArray()
            val state = You()
            // Characters are read from chars by index up to length, so length must not exceed the
            // encoded string's length or the read throws.
            var result = CharArray(length)
            state.Build = 0
            // Nothing in this method increments state.Build; the loop moves forward only through
            // the second reflective call, which receives state.
            while (state.Build < length) {
                state.Connect = chars[state.Build]
                // Each encoded character is shifted by offset, then replaced by the first helper's
                // result for that char code and DECODE_KEY.
                result[state.Build] = (offset + state.Connect.code).toChar()
                val index = state.Build
                val current = result[index]
                result[index] = try {
                    var method = com.s.g.Billing.Billing(-54472202)
                    // When the lookup by number returns null, the Method is fetched through
                    // com.s.g.Billing.As instead; either way it is invoked as a static method with
                    // a null receiver.
                    if (method == null) {
                        val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                        method = com.s.g.Billing.As(
                            Color.argb(0, 0, 0, 0) + 32785,
                            17 - View.combineMeasuredStates(0, 0),
                            (if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1).toChar(),
                            332044369, false, "c",
                            arrayOf(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                        )
                    }
                    (method as Method).invoke(null, current.code, DECODE_KEY) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
                try {
                    var method = com.s.g.Billing.Billing(-1365707545)
                    if (method == null) {
                        val uptimeMillis = SystemClock.uptimeMillis()
                        method = com.s.g.Billing.As(
                            ExpandableListView.getPackedPositionType(0L) + 34591,
                            (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 16,
                            (31777 - android.os.Process.getGidForName("")).toChar(),
                            1100135744, false, "d",
                            arrayOf(Any::class.java, Any::class.java)
                        )
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Left-rotates result by rotation places: with length 5 and rotation 2, "abcde"
            // becomes "cdeab"; a rotation above length makes arraycopy throw.
            if (rotation > 0) {
                state.As = rotation
                val copy = CharArray(length)
                System.arraycopy(result, 0, copy, 0, length)
                System.arraycopy(copy, 0, result, length - state.As, state.As)
                System.arraycopy(copy, state.As, result, 0, length - state.As)
            }
            // Reversal runs after rotation, so swapping the two steps would change the decoded
            // string.
            if (reverse) {
                val reversed = CharArray(length)
                state.Build = 0
                while (state.Build < length) {
                    // Fills reversed from the end of result; as in the first loop, the index moves
                    // only through the reflective call.
                    reversed[state.Build] = result[length - state.Build - 1]
                    try {
                        var method = com.s.g.Billing.Billing(-1365707545)
                        if (method == null) {
                            method = com.s.g.Billing.As(
                                KeyEvent.normalizeMetaState(0) + 34591,
                                16 - TextUtils.indexOf("", '0', 0, 0),
                                (31778 - TextUtils.indexOf("", "", 0, 0)).toChar(),
                                1100135744, false, "d",
                                arrayOf(Any::class.java, Any::class.java)
                            )
                        }
                        (method as Method).invoke(null, state, state)
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                }
                result = reversed
            }
            return String(result)
        }
    }
}
