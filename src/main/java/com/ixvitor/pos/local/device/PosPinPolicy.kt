/*
 * Derives and checks verifiers for 6-digit PINs with PBKDF2 and rate-limits wrong guesses. Callers
 * count a failure with reserve before checking, and retrySeconds then enforces the stored block
 * window.
 */
package com.ixvitor.pos.local.device

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PosPinPolicy {
  const val ITERATIONS = 210_000
  const val SESSION_SECONDS = 86_400 * 30L
  const val MAX_FAILURES = 10

  data class Attempts(
    val failures: Int = 0,
    val wallMillis: Long = 0,
    val blockedUntilMillis: Long = 0
  )

  fun validPin(value: String) = value.matches(Regex("[0-9]{6}"))

  fun verifier(pin: String, salt: ByteArray): ByteArray {
    require(validPin(pin) && salt.size == 32)
    val secret = pin.toCharArray()
    val spec = PBEKeySpec(secret, salt, ITERATIONS, 256)
    return try {
      // The 256-bit key is the 32 bytes that matches requires.
      SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    } finally {
      spec.clearPassword()
    }
  }

  fun matches(pin: String, salt: ByteArray, expected: ByteArray): Boolean {
    require(expected.size == 32)
    val actual = verifier(pin, salt)
    return try {
      MessageDigest.isEqual(actual, expected)
    } finally {
      actual.fill(0)
    }
  }

  fun delaySeconds(failures: Int): Long {
    require(failures in 0..MAX_FAILURES)
    return when {
      // 0 to 4 failures wait nothing. After that the wait starts at 30 s and doubles: 5 gives 30 s
      // and 9 gives 480 s, and 10 would give 960 s but is capped at 900.
      failures < 5 -> 0
      else -> minOf(900, 30L shl (failures - 5))
    }
  }

  fun retrySeconds(value: Attempts, nowMillis: Long): Long {
    require(value.failures in 0..MAX_FAILURES && value.wallMillis >= 0 && value.blockedUntilMillis >= 0 && nowMillis >= 0)
    // A clock that moved back past the last attempt keeps the PIN blocked.
    if (nowMillis + 2_000 < value.wallMillis) return Long.MAX_VALUE
    if (value.failures >= MAX_FAILURES) return Long.MAX_VALUE
    // Rounds the remaining time up to whole seconds: 1,500 ms left gives 2, and a block already
    // past gives 0.
    return maxOf(0, ((value.blockedUntilMillis - nowMillis) + 999) / 1_000)
  }

  fun reserve(value: Attempts, nowMillis: Long): Attempts {
    // Throws while blocked, and always at MAX_FAILURES. Starting from 4 failures, this returns 5
    // with a 30 s block.
    require(retrySeconds(value, nowMillis) == 0L)
    val failures = value.failures + 1
    return Attempts(failures, nowMillis, nowMillis + (delaySeconds(failures) * 1_000))
  }

  /**
   * All values are seconds. start may be up to 60 s ahead of now, and the span may be at most 30
   * days.
   */
  fun validHorizon(start: Long, end: Long, now: Long) =
    start >= 0 && end > start && end - start <= SESSION_SECONDS && now >= 0 &&
      (start <= now || start - now <= 60) && now < end
}
