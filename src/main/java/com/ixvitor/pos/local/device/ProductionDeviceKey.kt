/*
 * Holds one P-256 signing key in Android Keystore and exports its public half as an EC JWK. It
 * records that JWK in the device store under deviceKey and stops with IllegalStateException if a
 * recorded JWK differs from the Keystore key. sign always goes through publicKey first, so a key
 * exists and is recorded before anything is signed. Both methods share one process-wide monitor.
 */
package com.ixvitor.pos.local.device

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONObject

class ProductionDeviceKey(private val store: ProductionDeviceStore) {
    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * ProductionKeyPolicy.select gets the current certificate (possibly null), whether the store
     * already published a key, and a lambda that generates the key pair and returns its
     * certificate.
     */
    fun publicKey(): JSONObject = synchronized(monitor) {
        val existing =
            keyStore().getCertificate(ALIAS)
        val storePublished =
            store.read().has("deviceKey")
        ProductionKeyPolicy.select(existing, storePublished) {
            KeyPairGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
                .apply {
                    initialize(
                        KeyGenParameterSpec.Builder(
                            ALIAS,
                            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                        )
                            .setAlgorithmParameterSpec(
                                ECGenParameterSpec("secp256r1")
                            )
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build()
                    )
                }.generateKeyPair()
            keyStore().getCertificate(ALIAS)
        }
        // The certificate is read again after select rather than taken from its result.
        val key = keyStore().getCertificate(ALIAS).publicKey as ECPublicKey
        val jwk = JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", coordinate(key.w.affineX))
            .put("y", coordinate(key.w.affineY))
        // When the key is already recorded, the cheap check avoids a write. update re-checks
        // inside the store lock because another process may have recorded a key between the two
        // reads.
        val state = store.read()
        if (state.has("deviceKey")) {
            check(state.getJSONObject("deviceKey").toString() == jwk.toString())
        } else {
            store.update {
                if (it.has("deviceKey")) {
                    check(it.getJSONObject("deviceKey").toString() == jwk.toString())
                } else {
                    it.put("deviceKey", jwk)
                }
            }
        }
        jwk
    }

    // Fixed-width 32-byte big-endian coordinate, base64url without padding.
    private fun coordinate(value: BigInteger): String {
        // toByteArray gives minimal two's-complement bytes. A 33-byte value with a leading zero
        // sign byte keeps its last 32 bytes, and a 31-byte value is left-padded with one zero
        // byte.
        var bytes = value.toByteArray()
        val fixed = ByteArray(32)
        if (bytes.size > 32) {
            bytes = bytes.copyOfRange(bytes.size - 32, bytes.size)
        }
        System.arraycopy(bytes, 0, fixed, 32 - bytes.size, bytes.size)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(fixed)
    }

    fun sign(bytes: ByteArray): String =
        synchronized(monitor) {
            // publicKey re-enters the same monitor, which Kotlin synchronized allows, and creates
            // or verifies the key before it is loaded.
            publicKey()
            val key = keyStore().getKey(ALIAS, null) as PrivateKey
            // SHA256withECDSA yields an ASN.1 DER signature, so the output is base64url of DER,
            // not raw r and s.
            Signature
                .getInstance("SHA256withECDSA")
                .apply {
                    initSign(key)
                    update(bytes)
                }
                .sign()
                .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        }

    companion object {
        private const val ALIAS =
            "ixvitor-pos-production-device-p256-v1"
        /**
         * Lives in the companion object, so all instances in the process serialize on the same
         * lock.
         */
        private val monitor = Any()
    }
}
