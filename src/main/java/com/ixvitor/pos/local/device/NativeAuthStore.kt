/*
 * Keeps one authentication state per operator profile slot as a JSON document, encrypted with an
 * AES-GCM key from the Android keystore and stored through AtomicFile under noBackupFilesDir.
 * Reads decrypt the file and check it against a fixed schema of three state kinds. Writes check
 * the JSON, encrypt it, then pass the data sync, rename, directory fsync and read-back steps to
 * NativeAuthCommit. The public calls run inside locked, so readUnlocked and writeUnlocked must
 * only be called from within it. compareAndSwap writes only when the stored revision still equals
 * the one the caller expects.
 */
package com.ixvitor.pos.local.device

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

internal class NativeAuthStore(
  private val context: Context,
  private val profileSlot: String = NativeOperatorProfiles.slot(context)
) {
  /**
   * The legacy slot keeps its v1 directory, and other slots get a per-slot path built with
   * safeSlot; construction fails through check if the directory can be neither created nor found.
   */
  private val directory =
    File(
        context.noBackupFilesDir,
        if (profileSlot == "__legacy__") "native-auth-v1"
        else "operator-profiles-v2/slots/${OperatorProfilePolicy.safeSlot(profileSlot)}/native-auth"
      )
      .also { check(it.mkdirs() || it.isDirectory) }
  private val file = AtomicFile(File(directory, "state.bin"))
  /**
   * The AAD binds each ciphertext to this package and slot, so a file copied in from another slot
   * fails the GCM tag check on decrypt even though every slot shares one key alias.
   */
  private val aad =
    (context.packageName +
        "|native-auth|" +
        if (profileSlot == "__legacy__") "v1" else "v2|$profileSlot")
      .toByteArray(Charsets.UTF_8)

  /**
   * Returns the key already stored under ALIAS, or creates a 256-bit AES key limited to GCM with
   * no padding on first use.
   */
  private fun key(): SecretKey {
    val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (ks.getKey(ALIAS, null) as? SecretKey)?.let {
      return it
    }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build()
    )
    return generator.generateKey()
  }

  private fun readUnlocked(): String? {
    val backupFile = File("${file.baseFile.path}.bak")
    // Returns null only when neither the base file nor the AtomicFile backup exists.
    if (!file.baseFile.exists() && !backupFile.exists()) return null
    // Read at most MAX plaintext bytes plus room for the version byte, IV and GCM tag.
    val bytes =
      file.openRead().use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // Throws as soon as the running total passes MAX + 64, so an oversized file is rejected
          // before it is fully buffered.
          require(output.size() + read <= MAX + 64)
          output.write(buffer, 0, read)
        }
        output.toByteArray()
      }
    // Layout: 1-byte version, 12-byte IV, ciphertext with 16-byte tag.
    require(bytes.size in 30..MAX + 64 && bytes[0] == 1.toByte())
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
    cipher.updateAAD(aad)
    val json =
      NativeAuthPolicy.utf8(cipher.doFinal(bytes.copyOfRange(13, bytes.size)))
    // writeUnlocked stores a cleared state as the literal text null, which reads back as no state.
    if (json == "null") return null
    validate(json)
    return json
  }

  private fun validate(raw: String): JSONObject {
    val bytes = raw.toByteArray(Charsets.UTF_8)
    require(bytes.size <= MAX)
    val json = JSONObject(raw)
    val keys = json.keys().asSequence().toSet()
    // The key set must match exactly, so any missing or extra field is rejected; active may add
    // the session pair, and refreshing may add response with receivedAt.
    require(
      when (json.optString("kind")) {
        "active" ->
          setOf("kind", "revision", "runtimeKey", "accessToken", "refreshToken", "subject", "expiresAt").let { base ->
            keys == base || keys == base + setOf("sessionStartedAt", "sessionExpiresAt")
          }
        "reauth-required" -> keys == setOf("kind", "revision", "runtimeKey", "reason")
        "refreshing" ->
          setOf("kind", "revision", "runtimeKey", "refreshToken", "subject", "sessionStartedAt", "sessionExpiresAt", "startedAt", "retryUntil", "attempts", "leaseUntil").let { base ->
            keys == base || keys == base + setOf("response", "receivedAt")
          }
        else -> false
      }
    )
    require(
      json.getString("revision").matches(Regex("[A-Za-z0-9_-]{43}")) &&
        json.getString("runtimeKey").length in 1..8192
    )
    require(JSONObject(json.getString("runtimeKey")).getString("kind") == "native-public")
    // Only reauth-required reaches this branch, and it must carry an upper-case reason code.
    if (json.optString("kind") != "active" && json.optString("kind") != "refreshing") {
      require(json.getString("reason").matches(Regex("[A-Z_]{1,80}")))
      return json
    }
    validateToken(json.getString("refreshToken"))
    require(json.getString("subject").length in 1..512)
    if (json.optString("kind") == "active") {
      validateToken(json.getString("accessToken"))
      validateInteger(json, "expiresAt")
    }
    if (json.has("sessionStartedAt")) {
      val startedAt = validateInteger(json, "sessionStartedAt")
      val expiresAt = validateInteger(json, "sessionExpiresAt")
      // A session may last at most PosPinPolicy.SESSION_SECONDS (30 days).
      require(expiresAt > startedAt && expiresAt - startedAt <= PosPinPolicy.SESSION_SECONDS)
    }
    if (json.optString("kind") == "refreshing") {
      val startedAt = validateInteger(json, "startedAt")
      val retryUntil = validateInteger(json, "retryUntil")
      val leaseUntil = validateInteger(json, "leaseUntil")
      val attempts = validateInteger(json, "attempts")
      // attempts must be 1 or 2, and the retry window at most 60 seconds; for example, startedAt
      // 100 allows retryUntil 160 but not 161. The lease may outlast retryUntil only once a
      // response is stored.
      require(
        retryUntil >= startedAt &&
          retryUntil - startedAt <= 60L &&
          attempts in 1L..<3L &&
          leaseUntil >= startedAt &&
          (json.has("response") || leaseUntil <= retryUntil)
      )
      if (json.has("response")) {
        validateInteger(json, "receivedAt")
        val response = json.getJSONObject("response")
        val responseKeys = response.keys().asSequence().toSet()
        require(
          responseKeys.containsAll(setOf("access_token", "refresh_token", "token_type", "expires_in")) &&
            responseKeys.all { it in setOf("access_token", "refresh_token", "token_type", "expires_in", "id_token", "scope") }
        )
        validateToken(response.getString("access_token"))
        validateToken(response.getString("refresh_token"))
        if (response.has("id_token")) validateToken(response.getString("id_token"))
        require(
          response.getString("token_type") == "Bearer" &&
            response.getDouble("expires_in") == response.getLong("expires_in").toDouble() &&
            response.getLong("expires_in") in 31L..<86_401L
        )
        if (response.has("scope")) {
          val scope = response.getString("scope")
          require(scope.length in 1..4096 && scope.all { it.code >= 0x20 && it.code != 0x7f })
        }
      }
    }
    return json
  }

  private fun validateInteger(json: JSONObject, name: String): Long {
    // The value must be whole and below 2^53 so it survives a trip through a double; 1.5 fails
    // because getLong gives 1.
    require(
      json.getDouble(name) == json.getLong(name).toDouble() && json.getLong(name) in 0..<9_007_199_254_740_992L
    )
    return json.getLong(name)
  }

  private fun validateToken(value: String) {
    // Rejects empty tokens and any space, control character or DEL.
    require(value.length in 1..16384 && value.none { it.code <= 0x20 || it.code == 0x7f })
  }

  private fun writeUnlocked(json: String?) {
    // A null state is stored as text null and skips validation.
    val canonical = json ?: "null"
    if (json != null) validate(json)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // No IV is supplied, so the cipher makes a fresh one for each write, and the size check below
    // requires 12 bytes.
    cipher.init(Cipher.ENCRYPT_MODE, key())
    cipher.updateAAD(aad)
    val value =
      byteArrayOf(1) +
        cipher.iv +
        cipher.doFinal(canonical.toByteArray(Charsets.UTF_8))
    require(cipher.iv.size == 12)
    var stream: FileOutputStream? = null
    try {
      val output = file.startWrite()
      stream = output
      output.write(value)
      // Hands over the fsync of the data, the rename with a file check, the directory fsync and a
      // read-back, along with the expected JSON; NativeAuthCommit decides how these steps run.
      NativeAuthCommit.commit(
        { output.fd.sync() },
        {
          file.finishWrite(output)
          check(file.baseFile.isFile)
        },
        {
          val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
          try {
            check(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode))
            Os.fsync(descriptor)
          } finally {
            Os.close(descriptor)
          }
        },
        { readUnlocked() },
        json
      )
    } catch (error: Exception) {
      // Discards the temporary write on any failure and rethrows.
      file.failWrite(stream)
      throw error
    }
  }

  /**
   * The shared monitor orders threads in this process, which a FileChannel lock alone cannot do
   * within one JVM. The file lock on state.lock excludes other processes.
   */
  private fun <T> locked(block: () -> T): T =
    synchronized(monitor) {
      RandomAccessFile(File(directory, "state.lock"), "rw").use { lockFile ->
        lockFile.channel.lock().use { block() }
      }
    }

  fun read(): String? = locked { readUnlocked() }

  fun compareAndSwap(
    expectedRevision: String?,
    next: String?,
    beforeCommit: (() -> Unit)? = null
  ): Boolean = locked {
    require(
      expectedRevision == null ||
        expectedRevision.matches(Regex("[A-Za-z0-9_-]{43}"))
    )
    val current = readUnlocked()
    // revision is null when no state is stored, so a null expectedRevision matches an empty store.
    val revision = current?.let { JSONObject(it).getString("revision") }
    if (revision != expectedRevision) return@locked false
    // Runs under the lock after the revision matches but before the new state is checked or
    // written.
    beforeCommit?.invoke()
    // A new state must carry a revision different from the expected one, so each successful write
    // changes the revision.
    require(
      next == null || validate(next).getString("revision") != expectedRevision
    )
    writeUnlocked(next)
    true
  }

  companion object {
    private const val ALIAS = "ixvitor-native-oidc-v1"
    /**
     * Upper limit on plaintext size in bytes, for both the stored JSON and the decrypted file.
     */
    private const val MAX = 131_072
    private val monitor = Any()
  }
}
