// Stand-in for the phone's "AndroidKeyStore" JCA provider (Robolectric has none): keys made from KeyGenParameterSpec,
// AES secret keys and EC P-256 key pairs (with a self-signed certificate, as the phone makes), held by alias in this process.
package example.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "The phone's keystore") {
  private class Entry(val key: Key, val certificate: Certificate?, val created: Date = Date())

  init {
    service("KeyStore", "AndroidKeyStore") { Spi() }
    service("KeyGenerator", "AES") { AesGenerator() }
    service("KeyPairGenerator", "EC") { EcGenerator() }
  }

  private fun service(type: String, algorithm: String, make: () -> Any) =
    putService(object : Service(this, type, algorithm, AndroidKeyStoreProvider::class.java.name, null, null) {
      override fun newInstance(constructorParameter: Any?): Any = make()
    })

  private class Spi : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) = require(stream == null) { "AndroidKeyStore loads from no stream" }
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("AndroidKeyStore is not stored to a stream")
    override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificate?.let { arrayOf(it) }
    override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      entries[alias] = Entry(key, chain?.firstOrNull())
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException("Encoded keys are not imported")
    // Trusted certificate entries are refused here, unlike the phone's AndroidKeyStore, which
    // stores them.
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("Trusted certificates are not stored")
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value.certificate == cert }?.key
  }

  private class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }
    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "Not initialized" }
      // The AES key is an ordinary software key whose bytes getEncoded gives, and the spec's
      // purposes, block modes and paddings are not enforced; on the phone, keystore key material
      // stays inside the keystore.
      val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize == -1) 128 else spec.keySize) }.generateKey()
      entries[spec.keystoreAlias] = Entry(key, null)
      return key
    }
  }

  private class EcGenerator : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalStateException("A KeyGenParameterSpec is required")
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
      spec = params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }
    override fun generateKeyPair(): KeyPair {
      val spec = checkNotNull(spec) { "Not initialized" }
      val curve = spec.algorithmParameterSpec as? ECGenParameterSpec ?: ECGenParameterSpec("secp256r1")
      // Only P-256 is accepted, unlike the phone, which also makes P-224, P-384 and P-521 keys.
      require(curve.name == "secp256r1" || curve.name == "P-256" || curve.name == "prime256v1") { "Unsupported curve ${curve.name}" }
      val pair = KeyPairGenerator.getInstance("EC", "SunEC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
      entries[spec.keystoreAlias] = Entry(pair.private, selfSigned(pair))
      return pair
    }
  }

  companion object {
    /**
     * Keys live only in this process and install() empties them, unlike the phone's keystore,
     * which keeps keys across runs.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Installs the provider (once per process) with no keys in it, as on a freshly set-up phone. */
    @JvmStatic fun install() {
      if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
      entries.clear()
    }

    /** The certificate the phone gives a new key pair: serial 1, CN=fake, 1970-01-01 to 2048-01-01, signed by the key itself. */
    private fun selfSigned(pair: KeyPair): Certificate {
      val ecdsaSha256 = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02)))
      val name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)) + der(0x0C, "fake".toByteArray()))))
      val validity = der(0x30, der(0x17, "700101000000Z".toByteArray()) + der(0x17, "480101000000Z".toByteArray()))
      val tbs = der(0x30, der(0xA0, der(0x02, bytes(2))) + der(0x02, bytes(1)) + ecdsaSha256 + name + validity + name + pair.public.encoded)
      val signature = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private as PrivateKey); update(tbs); sign() }
      val encoded = der(0x30, tbs + ecdsaSha256 + der(0x03, bytes(0) + signature))
      return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream())
    }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun der(tag: Int, content: ByteArray): ByteArray = ByteArrayOutputStream().apply {
      write(tag)
      when {
        content.size < 0x80 -> write(content.size)
        content.size < 0x100 -> { write(0x81); write(content.size) }
        else -> { write(0x82); write(content.size shr 8); write(content.size and 0xFF) }
      }
      write(content)
    }.toByteArray()
  }
}
