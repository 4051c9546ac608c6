/*
 * Builds byte strings that a device signs for its requests. It validates the method, path and ids,
 * hashes the body with SHA-256 and joins the fields with newlines. preimageV2 reuses this and adds
 * an operator session id.
 */
package com.ixvitor.pos.local.device

import java.net.URI
import java.security.MessageDigest

internal object ProductionProof {
  // Builds the newline-separated request text that the device signs.
  fun preimage(method: String, path: String, body: ByteArray, deviceId: String, timestamp: Long, nonce: String): ByteArray {
    // The path may not contain spaces or control characters, so no field can hold a newline and
    // the split in preimageV2 always gives seven fields.
    require(method in setOf("GET", "POST", "PUT") && path.startsWith("/device/v1/") && path.length <= 4096 && path.all { it > ' ' && it != '\u007F' })
    val parsed = URI(path)
    require(parsed.scheme == null && parsed.rawAuthority == null && parsed.rawFragment == null && parsed.normalize() == parsed &&
      parsed.rawPath.startsWith("/device/v1/") && !parsed.rawPath.contains("%"))
    require(deviceId.matches(Regex("[a-f0-9-]{36}")) && nonce.matches(Regex("[a-f0-9-]{36}")) && timestamp > 0L)
    // Each byte becomes two lowercase hex digits, 64 characters in total.
    val rawHash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return "IXVITOR-POS-V1\n$method\n$path\n$rawHash\n$deviceId\n$timestamp\n$nonce".toByteArray(Charsets.UTF_8)
  }

  fun preimageV2(method: String, path: String, body: ByteArray, deviceId: String, operatorSessionId: String, timestamp: Long, nonce: String): ByteArray {
    val v1 = preimage(method, path, body, deviceId, timestamp, nonce).toString(Charsets.UTF_8).split('\n')
    require(operatorSessionId.matches(Regex("[a-f0-9-]{36}")))
    // The resulting order is the V2 tag, method, path, body hash, device id, operator session id,
    // timestamp and nonce.
    return (listOf("IXVITOR-POS-V2") + v1.subList(1, 5) + operatorSessionId + v1.subList(5, 7)).joinToString("\n").toByteArray(Charsets.UTF_8)
  }
}
