/*
 * Stores one JSON object in a no-backup directory, encrypted with AES-256-GCM under a Keystore key
 * and written through AtomicFile. read and update both run inside locked, which takes an
 * in-process monitor and then a file lock. update reads the object, lets the block change it in
 * place, then writes it back. Each write syncs the file and the directory and then reads the
 * result back to compare it.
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

class ProductionDeviceStore(
    context: Context
) {
    private val directory =
        File(context.noBackupFilesDir, "production-device-v1").also {
            // mkdirs returns false for an existing directory, so isDirectory accepts that case.
            check(it.mkdirs() || it.isDirectory)
        }
    private val file = AtomicFile(File(directory, "state.bin"))
    /**
     * Binds the ciphertext to this package name. Decrypting with any other AAD fails the GCM tag
     * check.
     */
    private val aad =
        "${context.packageName}|production-device|v1".toByteArray()

    private fun key(existing: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let {
            return it
        }
        // When data already exists, a missing key throws instead of generating a fresh key that
        // could not decrypt it.
        if (existing) error("DEVICE_STORAGE_KEY_LOST")
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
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

    // File layout: version byte 1, 12-byte GCM IV, ciphertext with tag.
    private fun readUnlocked(): JSONObject {
        // If neither the state file nor its .bak backup exists, the result is an empty object.
        if (!file.baseFile.exists() &&
            !File(file.baseFile.path + ".bak").exists()
        ) {
            return JSONObject()
        }
        val bytes =
            file.openRead().use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The limit is the 128 KiB plaintext cap plus room for 29 bytes of overhead:
                    // the version byte, 12 IV bytes and 16 tag bytes.
                    require(output.size() + read <= 1024 * 128 + 64)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        // The 30-byte minimum is header and tag plus one byte. The smallest real file, "{}", is 31
        // bytes.
        require(bytes.size >= 30 && bytes[0] == 1.toByte())
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(
                Cipher.DECRYPT_MODE,
                key(true),
                GCMParameterSpec(128, bytes.copyOfRange(1, 13))
            )
            updateAAD(aad)
            // A wrong key, AAD or tampered data fails in doFinal before any JSON is parsed.
            JSONObject(NativeAuthPolicy.utf8(doFinal(bytes.copyOfRange(13, bytes.size))))
        }
    }

    private fun writeUnlocked(value: JSONObject) {
        val text = value.toString()
        require(text.toByteArray().size <= 1024 * 128)
        val cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply {
                // The key is created only when no state file exists. The cipher picks the IV
                // itself, and it is read back from cipher.iv.
                init(Cipher.ENCRYPT_MODE, key(file.baseFile.exists()))
                updateAAD(aad)
            }
        val encrypted =
            byteArrayOf(1) + cipher.iv + cipher.doFinal(text.toByteArray())
        // This check runs before the try, so an unexpected IV length writes nothing.
        check(cipher.iv.size == 12)
        var output: FileOutputStream? = null
        try {
            output = file.startWrite()
            output.write(encrypted)
            // The file is synced before finishWrite renames it into place.
            output.fd.sync()
            file.finishWrite(output)
            // Sync the directory so the rename is durable.
            val directoryFd =
                Os.open(directory.path, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(directoryFd)
            } finally {
                Os.close(directoryFd)
            }
            // Decrypts what was just written and compares it with the text. A mismatch throws to
            // the caller.
            check(readUnlocked().toString() == text)
        } catch (failure: Exception) {
            file.failWrite(output)
            throw failure
        }
    }

    // Serializes access within the process and across processes via a file lock.
    private fun <T> locked(block: () -> T): T =
        synchronized(monitor) {
            // FileChannel.lock excludes other processes but throws if the same JVM already holds
            // an overlapping lock, so the monitor serializes threads first.
            RandomAccessFile(File(directory, "state.lock"), "rw").use { lock ->
                lock.channel.lock().use { block() }
            }
        }

    fun read(): JSONObject = locked { readUnlocked() }

    /**
     * The block changes the same object that gets written. The object is written even if nothing
     * changed, and nothing is written if the block throws.
     */
    fun <T> update(block: (JSONObject) -> T): T =
        locked {
            val value = readUnlocked()
            val result = block(value)
            writeUnlocked(value)
            result
        }

    companion object {
        /**
         * Shared by all instances, so locking holds across every store object in the process.
         */
        private val monitor = Any()
        private const val ALIAS = "ixvitor-pos-production-storage-v1"
    }
}
