// Stand-in for the vendor's sign-in service at auth.vendor.example (OAuth 2.0 + OpenID Connect, PKCE S256):
// it signs in a configured user of the seed as a browser login would and issues RS256 tokens from its own key.
package example.vendor

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object AuthServer {
  const val ISSUER = "https://auth.vendor.example"
  // The one registered client: the POS app's native public client.
  const val CLIENT_ID = "ixvitorposnative"
  const val REDIRECT_URI = "com.ixvitor.pos.production://oauth/callback"
  const val AUDIENCE = "https://api.vendor.example"
  private const val ACCESS_SECONDS = 3600L

  private class Grant(val sub: String, val scope: String, val authTime: Long, val nonce: String?, val challenge: String?, val until: Long)

  private val random = SecureRandom()
  private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  private val kid = token(12)
  private val codes = ConcurrentHashMap<String, Grant>()
  private val refreshTokens = ConcurrentHashMap<String, Grant>()
  @Volatile private var next: String? = null

  private val users: List<JSONObject> by lazy {
    val seed = JSONObject(File(System.getProperty("pos.seed")).readText()).getJSONArray("users")
    (0 until seed.length()).map { seed.getJSONObject(it) }
  }

  /** The user whom the next authorization signs in (once); otherwise the seed's first user. */
  fun signInAs(sub: String) {
    require(users.any { it.getString("sub") == sub })
    next = sub
  }

  /** The claims of an access token this server issued, if its signature, issuer and expiry hold; else null. */
  fun verifyAccessToken(token: String): Map<String, Any?>? = try {
    val parts = token.split('.')
    require(parts.size == 3)
    val header = JSONObject(String(b64d(parts[0])))
    require(header.getString("alg") == "RS256" && header.getString("kid") == kid)
    val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(keyPair.public); update("${parts[0]}.${parts[1]}".toByteArray()) }
    require(verifier.verify(b64d(parts[2])))
    val claims = JSONObject(String(b64d(parts[1])))
    require(claims.getString("iss") == ISSUER && claims.getString("token_use") == "access" && claims.getLong("exp") > now())
    claims.keys().asSequence().associateWith { plain(claims.get(it)) }
  } catch (_: Exception) {
    null
  }

  fun handle(exchange: HttpExchange) {
    when (exchange.requestMethod + " " + exchange.requestURI.path) {
      "GET /oauth2/authorize" -> authorize(exchange)
      "POST /oauth2/token" -> token(exchange)
      "POST /oauth2/revoke" -> revoke(exchange)
      "GET /.well-known/jwks.json" -> {
        val key = keyPair.public as RSAPublicKey
        val jwk = JSONObject().put("kty", "RSA").put("kid", kid).put("use", "sig").put("alg", "RS256")
          .put("n", b64(unsigned(key.modulus))).put("e", b64(unsigned(key.publicExponent)))
        reply(exchange, 200, JSONObject().put("keys", JSONArray().put(jwk)))
      }
      else -> exchange.sendResponseHeaders(404, -1)
    }
  }

  private fun authorize(exchange: HttpExchange) {
    val query = form(exchange.requestURI.rawQuery)
    // An unknown client or callback is never redirected to (RFC 6749 4.1.2.1).
    if (query["client_id"] != CLIENT_ID || query["redirect_uri"] != REDIRECT_URI) return reply(exchange, 400, error("invalid_request"))
    val scope = query["scope"].orEmpty()
    val failure = when {
      query["response_type"] != "code" -> "unsupported_response_type"
      "openid" !in scope.split(' ') || query["resource"]?.let { it != AUDIENCE } == true -> "invalid_scope"
      query["code_challenge_method"] != "S256" || query["code_challenge"].isNullOrEmpty() -> "invalid_request"
      else -> null
    }
    // No credentials are asked for and no login page is shown: the code goes to the user chosen by
    // signInAs, or else the seed's first user, and that choice is used up even when the request
    // fails. A real authorization endpoint authenticates the user before it issues a code.
    val sub = next ?: users.first().getString("sub")
    next = null
    val code = token(32)
    if (failure == null) codes[code] = Grant(sub, scope, now(), query["nonce"], query["code_challenge"], now() + 120)
    val answer = (if (failure == null) mapOf("code" to code) else mapOf("error" to failure)) + listOfNotNull(query["state"]?.let { "state" to it })
    exchange.responseHeaders.add("Location", REDIRECT_URI + "?" + answer.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" })
    exchange.sendResponseHeaders(302, -1)
  }

  private fun token(exchange: HttpExchange) {
    val input = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    if (input["client_id"] != CLIENT_ID) return reply(exchange, 401, error("invalid_client"))
    val grant = when (input["grant_type"]) {
      "authorization_code" -> codes.remove(input["code"].orEmpty())?.takeIf { grant ->
        val verifier = input["code_verifier"].orEmpty()
        input["redirect_uri"] == REDIRECT_URI && grant.until > now() && verifier.matches(Regex("[A-Za-z0-9._~-]{43,128}")) &&
          b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))) == grant.challenge
      }
      // Each refresh token is good once: a refresh rotates it.
      "refresh_token" -> refreshTokens.remove(input["refresh_token"].orEmpty())?.let { Grant(it.sub, it.scope, it.authTime, null, null, 0) }
      else -> return reply(exchange, 400, error("unsupported_grant_type"))
    } ?: return reply(exchange, 400, error("invalid_grant"))
    val now = now()
    val access = jwt(
      "at+jwt",
      JSONObject().put("iss", ISSUER).put("sub", grant.sub).put("aud", AUDIENCE).put("client_id", CLIENT_ID).put("token_use", "access")
        .put("scope", grant.scope).put("iat", now).put("exp", now + ACCESS_SECONDS).put("auth_time", grant.authTime).put("jti", token(16))
    )
    val refresh = token(32)
    refreshTokens[refresh] = grant
    val body = JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer")
      .put("expires_in", ACCESS_SECONDS).put("scope", grant.scope)
    if (input["grant_type"] == "authorization_code") {
      val user = users.first { it.getString("sub") == grant.sub }
      val atHash = b64(MessageDigest.getInstance("SHA-256").digest(access.toByteArray(Charsets.US_ASCII)).copyOfRange(0, 16))
      body.put("id_token", jwt(
        "JWT",
        JSONObject().put("iss", ISSUER).put("sub", grant.sub).put("aud", CLIENT_ID).put("token_use", "id").put("iat", now)
          .put("exp", now + ACCESS_SECONDS).put("auth_time", grant.authTime).put("nonce", grant.nonce).put("at_hash", atHash)
          .put("name", user.optString("name")).put("email", user.optString("email"))
      ))
    }
    reply(exchange, 200, body)
  }

  // RFC 7009: the answer is 200 whether or not the token was known.
  private fun revoke(exchange: HttpExchange) {
    val input = form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    if (input["client_id"] != CLIENT_ID) return reply(exchange, 401, error("invalid_client"))
    refreshTokens.remove(input["token"].orEmpty())
    exchange.sendResponseHeaders(200, -1)
  }

  private fun jwt(type: String, claims: JSONObject): String {
    val input = b64(JSONObject().put("alg", "RS256").put("kid", kid).put("typ", type).toString().toByteArray()) + "." +
      b64(claims.toString().toByteArray())
    val signer = Signature.getInstance("SHA256withRSA").apply { initSign(keyPair.private); update(input.toByteArray()) }
    return input + "." + b64(signer.sign())
  }

  private fun reply(exchange: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.responseHeaders.add("Cache-Control", "no-store")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun error(code: String) = JSONObject().put("error", code)
  private fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
  }
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value
  }
  private fun unsigned(value: BigInteger) = value.toByteArray().let { if (it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it }
  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  private fun b64d(text: String) = Base64.getUrlDecoder().decode(text)
  private fun token(size: Int) = b64(ByteArray(size).also(random::nextBytes))
  private fun now() = System.currentTimeMillis() / 1000
}
