/*
 * Checks a native public OAuth/OpenID Connect client: its runtime configuration map, the
 * authorization request URL, the redirect callback, and JWT pieces (base64url segments, RSA-SHA256
 * signatures, access and ID token claims). The object holds no state, and every check is a pure
 * function of its arguments. Most methods reject bad input by throwing from require; callback and
 * signature instead return false. A map accepted by runtime is the config that authorization,
 * accessClaims, refreshCandidateClaims and idClaims read by key, and the state returned by
 * authorization is what callback later compares against.
 */
package com.ixvitor.pos.local.device

import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import java.util.Locale

internal object NativeAuthPolicy {
  /**
   * Redirect URI that runtime requires for the sandbox environment and that callback uses by
   * default.
   */
  const val CALLBACK = "com.ixvitor.pos://oauth/callback"
  const val PRODUCTION_CALLBACK = "com.ixvitor.pos.production://oauth/callback"
  const val LOGOUT = "com.ixvitor.pos://oauth/logout"
  /**
   * Allowed clock skew in seconds, used as the slack on auth_time, iat, receivedAt and the refresh
   * expiry bound.
   */
  const val TOKEN_CLOCK_TOLERANCE_SECONDS = 60L
  /**
   * The exact key set a runtime config must have. The only extra key allowed is
   * refreshRetryGraceSeconds.
   */
  val runtimeKeys =
    setOf(
      "kind",
      "environment",
      "issuer",
      "clientId",
      "authorizationEndpoint",
      "tokenEndpoint",
      "revocationEndpoint",
      "redirectUri",
      "audience",
      "requiredScope",
    )

  /**
   * Accepts "bearer" in any letter case and returns the canonical capitalised form. Any other
   * value, including one with surrounding spaces, throws.
   */
  fun canonicalBearer(value: String): String {
    require(Regex("(?i)bearer").matches(value))
    return "Bearer"
  }

  fun https(value: String): URI {
    // Rejects empty, over-long, space-containing and control-character input before parsing, so
    // URI never sees whitespace.
    require(value.isNotEmpty() && value.length <= 2048 && value.all { it.code > 32 && it.code != 127 })
    val uri = URI(value)
    val host = uri.host
    require(
      uri.scheme == "https" &&
        !host.isNullOrBlank() &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        (uri.port == -1 || uri.port == 443) &&
        uri.normalize() == uri
    )
    val normalizedHost = host.lowercase(Locale.ROOT)
    // Loopback names and IP literals are not accepted as hosts.
    require(
      normalizedHost != "localhost" &&
        !normalizedHost.endsWith(".localhost") &&
        !normalizedHost.startsWith("[") &&
        !Regex("[0-9.]+").matches(normalizedHost)
    )
    return uri
  }

  fun runtime(value: Map<String, String>, productionCallback: String = PRODUCTION_CALLBACK): Map<String, String> {
    // refreshRetryGraceSeconds may appear only in production, and only with the literal value
    // "60".
    require(
      (value.keys == runtimeKeys || value.keys == runtimeKeys + "refreshRetryGraceSeconds") &&
        value["kind"] == "native-public" &&
        value["environment"] in setOf("sandbox", "production") &&
        (!value.containsKey("refreshRetryGraceSeconds") ||
          (value["environment"] == "production" && value["refreshRetryGraceSeconds"] == "60"))
    )
    require(
      value.getValue("clientId").matches(Regex("[A-Za-z0-9._-]{1,128}")) &&
        value["clientId"] != value["audience"] &&
        value["redirectUri"] == (if (value["environment"] == "production") productionCallback else CALLBACK) &&
        value.getValue("requiredScope").let {
          it.length in 1..512 && it !in setOf("openid", "email") && it.all { character -> character.code in 33..126 && character != '"' && character != '\\' }
        }
    )
    https(value.getValue("issuer"))
    https(value.getValue("audience"))
    val authorization = https(value.getValue("authorizationEndpoint"))
    val tokenUri = https(value.getValue("tokenEndpoint"))
    val revocation = https(value.getValue("revocationEndpoint"))
    // All three endpoints must share one host and port and use fixed paths, so a config cannot
    // split authorization and token traffic across servers.
    require(
      authorization.authority == tokenUri.authority &&
        tokenUri.authority == revocation.authority &&
        authorization.path == "/oauth2/authorize" &&
        tokenUri.path == "/oauth2/token" &&
        revocation.path == "/oauth2/revoke"
    )
    // Returns a copy of the checked map.
    return value.toMap()
  }

  fun query(raw: String?): Map<String, List<String>> {
    // An empty string splits into one pair without "=", so it fails the size check below. A null
    // query throws as well.
    require(raw != null && raw.length <= 8192)
    val values = linkedMapOf<String, MutableList<String>>()
    raw.split('&').forEach { pair ->
      val parts = pair.split('=', limit = 2)
      require(parts.size == 2)
      // Repeated keys are collected into one list instead of overwriting, so callers can reject
      // duplicates with size == 1. URLDecoder also turns "+" into a space.
      values.getOrPut(URLDecoder.decode(parts[0], "UTF-8")) { mutableListOf() }.add(URLDecoder.decode(parts[1], "UTF-8"))
    }
    return values
  }

  fun authorization(url: String, redirect: String, config: Map<String, String>): String {
    require(redirect == config["redirectUri"] && url.length <= 8192)
    val actual = URI(url)
    val expected = URI(config.getValue("authorizationEndpoint"))
    require(
      actual.scheme == expected.scheme &&
        actual.authority == expected.authority &&
        actual.rawPath == expected.rawPath &&
        actual.fragment == null &&
        actual.userInfo == null
    )
    val parameters = query(actual.rawQuery)
    val required = setOf("response_type", "client_id", "redirect_uri", "scope", "resource", "state", "nonce", "code_challenge", "code_challenge_method")
    require((parameters.keys == required || parameters.keys == required + "prompt") && parameters.values.all { it.size == 1 })
    // Production must force prompt=login. Sandbox may leave prompt out, but if it is present it
    // must be "login".
    if (config["environment"] == "production") require(parameters["prompt"]?.single() == "login")
    else require(!parameters.containsKey("prompt") || parameters.single("prompt") == "login")
    require(
      parameters.single("response_type") == "code" &&
        parameters.single("client_id") == config["clientId"] &&
        parameters.single("redirect_uri") == config["redirectUri"] &&
        parameters.single("scope") == "openid ${config["requiredScope"]}" &&
        parameters.single("resource") == config["audience"] &&
        parameters.single("code_challenge_method") == "S256" &&
        listOf("state", "nonce", "code_challenge").all { Regex("[A-Za-z0-9_-]{43,128}").matches(parameters.single(it)) } &&
        parameters.single("state") != parameters.single("nonce")
    )
    // The returned state is the value a later callback call must be given.
    return parameters.single("state")
  }

  private fun Map<String, List<String>>.single(key: String): String = getValue(key).single()

  fun freshAuthentication(claims: Map<String, Any?>, startedAt: Long, now: Long): Long {
    val authenticatedAt = number(claims["auth_time"])
    // Example: with startedAt=1000 and now=1100, auth_time must fall within 940..1160. The lower
    // bound is clamped at 0.
    require(startedAt >= 0 && now >= startedAt && authenticatedAt >= maxOf(0, startedAt - TOKEN_CLOCK_TOLERANCE_SECONDS) && authenticatedAt <= now + TOKEN_CLOCK_TOLERANCE_SECONDS)
    return authenticatedAt
  }

  /**
   * Returns true for either a success response (a code and no error) or an error response (an
   * error and no code). Both kinds must carry the matching state. Any parse or decode exception
   * yields false.
   */
  fun callback(url: String, state: String, redirect: String = CALLBACK, productionCallback: String = PRODUCTION_CALLBACK): Boolean = try {
    require(redirect == CALLBACK || redirect == productionCallback)
    val actual = URI(url)
    val expected = URI(redirect)
    val parameters = query(actual.rawQuery)
    // The raw authority and port are compared as well, so a custom-scheme callback with an added
    // port or different host is refused.
    actual.scheme == expected.scheme &&
      actual.rawAuthority == expected.rawAuthority &&
      actual.rawPath == expected.rawPath &&
      actual.userInfo == null &&
      actual.port == -1 &&
      actual.fragment == null &&
      parameters.keys.all { it in setOf("state", "code", "error", "error_description", "error_uri") } &&
      parameters.values.all { it.size == 1 } &&
      parameters["state"]?.single() == state &&
      (parameters["code"]?.single()?.let { it.length in 1..4096 && it.all { character -> character.code > 32 } } == true &&
        !parameters.containsKey("error") ||
        parameters["error"]?.single()?.let { it.length in 1..100 } == true && !parameters.containsKey("code"))
  } catch (e: Exception) {
    false
  }

  fun decode(value: String, max: Int): ByteArray {
    // max bounds the encoded length, not the decoded byte count.
    require(value.length in 1..max && value.matches(Regex("[A-Za-z0-9_-]+")))
    val decoded = Base64.getUrlDecoder().decode(value)
    // Re-encoding without padding and comparing rejects padded or non-canonical encodings whose
    // unused trailing bits are set.
    require(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value)
    return decoded
  }

  /**
   * Throws on malformed or unmappable UTF-8 instead of substituting replacement characters.
   */
  fun utf8(bytes: ByteArray): String =
    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()

  fun signature(signingInput: String, encodedSignature: String, modulus: String, exponent: String): Boolean = try {
    // Modulus and exponent are base64url big-endian unsigned integers, read as positive through
    // signum 1.
    val modulusValue = BigInteger(1, decode(modulus, 1400))
    val exponentValue = BigInteger(1, decode(exponent, 16))
    require(
      modulusValue.bitLength() in 2048..8192 &&
        exponentValue >= BigInteger.valueOf(3) &&
        exponentValue.bitLength() <= 32 &&
        exponentValue.testBit(0)
    )
    val signatureBytes = decode(encodedSignature, 1400)
    // The signature must be exactly as long as the modulus in bytes. For example, a 2048-bit
    // modulus requires a 256-byte signature.
    require(signatureBytes.size == (modulusValue.bitLength() + 7) / 8)
    Signature.getInstance("SHA256withRSA").let {
      it.initVerify(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulusValue, exponentValue)))
      // The signing input (header.payload) is encoded as US-ASCII bytes before verification.
      it.update(signingInput.toByteArray(Charsets.US_ASCII))
      it.verify(signatureBytes)
    }
  } catch (e: Exception) {
    false
  }

  fun number(value: Any?): Long {
    require(value is Number)
    val integer = value.toLong()
    // Rejects negatives, values above the bound, and fractions: 1.5 becomes 1 through toLong, and
    // 1.0 != 1.5 fails.
    require(integer >= 0 && integer <= 9007199254740991L && value.toDouble() == integer.toDouble())
    return integer
  }

  fun subject(claims: Map<String, Any?>): String {
    // A missing or non-string sub throws IllegalStateException, unlike the other checks, which
    // throw from require.
    val value = claims["sub"] as? String ?: throw IllegalStateException("TOKEN_INVALID")
    require(value.length in 1..512 && value.all { it.code > 32 && it.code != 127 })
    return value
  }

  fun times(claims: Map<String, Any?>, now: Long): Long {
    val expiresAt = number(claims["exp"])
    // exp must be strictly in the future with no tolerance, while iat may run ahead by the
    // tolerance. nbf gets no slack.
    require(expiresAt > now)
    if (claims.containsKey("nbf")) require(number(claims["nbf"]) <= now)
    if (claims.containsKey("iat")) require(number(claims["iat"]) <= now + TOKEN_CLOCK_TOLERANCE_SECONDS)
    return expiresAt
  }

  fun audience(value: Any?, expected: String): Boolean =
    when (value) {
      is String -> value == expected
      is List<*> -> value.size in 1..20 && value.all { it is String && it.isNotBlank() } && expected in value
      else -> false
    }

  fun accessClaims(claims: Map<String, Any?>, config: Map<String, String>, now: Long): Pair<String, Long> {
    require(
      claims["iss"] == config["issuer"] &&
        claims["token_use"] == "access" &&
        claims["client_id"] == config["clientId"] &&
        audience(claims["aud"], config.getValue("audience"))
    )
    // Scopes are split on single spaces, and requiredScope must appear as a whole entry.
    val scopes = (claims["scope"] as? String)?.split(' ')
    require(scopes != null)
    require(scopes.contains(config["requiredScope"]))
    return subject(claims) to times(claims, now)
  }

  fun refreshCandidateClaims(
    claims: Map<String, Any?>,
    config: Map<String, String>,
    now: Long,
    receivedAt: Long,
    sessionStartedAt: Long,
    sessionExpiresAt: Long,
    expectedSubject: String,
    expiresIn: Long,
  ): Pair<String, Long> {
    require(
      PosPinPolicy.validHorizon(sessionStartedAt, sessionExpiresAt, now) &&
        receivedAt <= now &&
        (receivedAt >= sessionStartedAt || sessionStartedAt - receivedAt <= TOKEN_CLOCK_TOLERANCE_SECONDS) &&
        receivedAt < sessionExpiresAt &&
        expiresIn in 31..86400
    )
    // Claims are checked against receivedAt, not now, so a token that was valid when received
    // still passes.
    val (candidateSubject, expiresAt) = accessClaims(claims, config, receivedAt)
    // Example: receivedAt=5000 and expiresIn=3600 allow exp up to 8660.
    require(candidateSubject == expectedSubject && expiresAt <= receivedAt + expiresIn + TOKEN_CLOCK_TOLERANCE_SECONDS)
    return candidateSubject to expiresAt
  }

  /**
   * Returns nothing and throws on the first failing check. The ID token subject must match the
   * already validated access token subject.
   */
  fun idClaims(claims: Map<String, Any?>, config: Map<String, String>, now: Long, accessSubject: String, nonce: String?, accessToken: String) {
    require(claims["iss"] == config["issuer"] && audience(claims["aud"], config.getValue("clientId")) && subject(claims) == accessSubject)
    require(!claims.containsKey("token_use") || claims["token_use"] == "id")
    times(claims, now)
    // An ID token with more than one audience must name this client in azp.
    if (claims["aud"] is List<*> && (claims["aud"] as List<*>).size > 1) require(claims["azp"] == config["clientId"])
    if (claims.containsKey("azp")) require(claims["azp"] == config["clientId"])
    if (nonce != null) require(claims["nonce"] == nonce)
    // at_hash must equal the base64url-encoded left half of the access token's SHA-256 digest.
    if (claims.containsKey("at_hash")) require(claims["at_hash"] == Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(accessToken.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 16)))
  }
}
