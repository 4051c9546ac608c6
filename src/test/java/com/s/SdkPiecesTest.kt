/*
 * Runs single payment SDK pieces under Robolectric, each in its own test. They cover the card date
 * check that sets bits in TVR byte 2, the gathering of certificate records with the matching CA
 * key, audio frame size and stop-and-release of an AudioTrack, and a message store call expected
 * to answer false.
 */
package com.s

import android.app.Application
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import com.discover.mpos.sdk.core.emv.tlv.Tlv
import com.s.ed.ApplicationId
import com.s.ed.CaPublicKey
import com.s.ed.ProcessingData
import com.s.ed.TerminalData
import com.s.gl.Dashboard
import com.s.gl.Element
import com.s.gt.Terminal
import com.s.hq.df
import com.s.hu.As
import com.s.hv.Build
import com.squareup.wire.AnyMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SdkPiecesTest {
    /**
     * Packs a YYMMDD written as a hex literal into three bytes: 0x250615 gives 0x25 (shr 16), 0x06
     * (low byte of 0x2506) and 0x15.
     */
    private fun date(tag: Int, yymmdd: Int) =
        Element(tag, byteArrayOf((yymmdd shr 16).toByte(), (yymmdd shr 8).toByte(), yymmdd.toByte()))

    /** Runs the date assessment on 15 June 2025 and gives TVR byte 2. */
    private fun assess(vararg card: Element): Int {
        val tvr = df()
        val data = Dashboard(com.s.gl.Stripe(card.toList()), com.s.gl.Stripe(listOf(date(0x9A, 0x250615))), com.s.gl.Stripe(listOf(tvr)))
        com.s.gf.Connect(Terminal(data)).performAssessment()
        // Index 1 is TVR byte 2, read from a copy after the assessment; toInt sign-extends, so a
        // set top bit would read negative, not 0x80.
        return tvr.d_().Build()[1].toInt()
    }

    @Test
    fun performAssessmentFlagsCardsNotYetEffectiveOrExpired() {
        // Against 15 June 2025: effective 0x250701 is later (0x20), expiry 0x250531 is earlier
        // (0x40); dates on the day itself, or none, leave 0.
        assertEquals(0x20, assess(date(0x5F25, 0x250701), date(0x5F24, 0x281231)))
        assertEquals(0x40, assess(date(0x5F25, 0x200101), date(0x5F24, 0x250531)))
        assertEquals(0, assess(date(0x5F25, 0x250615), date(0x5F24, 0x250615)))
        assertEquals(0, assess())
    }

    @Test
    fun billingGathersCertificateDataWithEmptyRecordForMissingTag() {
        val cert = Tlv(0x90, byteArrayOf(1, 2, 3))
        val iccCert = Tlv(0x9F46, byteArrayOf(4, 5))
        // The card's 0x8F record holds 5, so this "05" key is expected and the "04" key with the
        // same RID must be passed over.
        val key = CaPublicKey("A000000152", "05", byteArrayOf(9), byteArrayOf(3))
        val records = listOf(Tlv(0x8F, byteArrayOf(5)), cert, Tlv(0x9F32, byteArrayOf(3)), iccCert, Tlv(0x9F47, byteArrayOf(3)))
        // In hex this AID is A0000001521010; its first 10 digits, A000000152, are the RID asserted
        // below.
        val aid = ApplicationId(byteArrayOf(0xA0.toByte(), 0, 0, 1, 0x52, 0x10, 0x10))
        val stripe = com.s.ed.Stripe(ProcessingData(TerminalData(aid), records), listOf(CaPublicKey("A000000152", "04", byteArrayOf(8), byteArrayOf(3)), key))
        val data = com.s.ck.Billing().As(stripe) as com.s.ck.Connect
        assertSame(cert, data.issuerPublicKeyCertificate)
        assertSame(iccCert, data.iccPublicKeyCertificate)
        // No 0x92 record is given, yet the result holds a Tlv with that tag and null content, not
        // null.
        assertEquals(0x92, data.issuerPublicKeyRemainder.tag)
        assertNull(data.issuerPublicKeyRemainder.content)
        assertEquals("A000000152", data.rid)
        assertSame(key, data.caPublicKey)
    }

    @Test
    fun audioFrameSizeAndStopRelease() {
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setSampleRate(44100).build()
        // 4 is 2 bytes per 16-bit sample times 2 stereo channels.
        assertEquals(4, As.Billing(format))
        val track = AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(4096).build()
        // Playing first means the stopped state afterwards comes from the call;
        // STATE_UNINITIALIZED is what AudioTrack reports after release().
        track.play()
        As.Connect(track)
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.playState)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
    }

    @Test
    fun stripeBillingAnswersFalse() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "message.bin")
        val build = Build(file, Build.Content(Uri.parse("content://com.s.test/messages")))
        val store = com.s.hv.Stripe<AnyMessage>(app, Dispatchers.Unconfined, build)
        // The call must answer false and leave neither the file nor a content URI notification.
        assertFalse(store.Billing(AnyMessage("type.example/Ping", ByteString.of(1))))
        assertFalse(file.exists())
        assertTrue(shadowOf(app.contentResolver).notifiedUris.isEmpty())
    }
}
