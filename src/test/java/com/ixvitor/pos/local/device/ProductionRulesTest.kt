/*
 * Checks refusals by the production POS module on an opened till. The cases are a locked register
 * or stale context key, a device signing key that no longer matches enrollment, an outdated
 * authority reference, and a second sale while one is pending. The property initializers give each
 * test a fresh host and till.
 */
package com.ixvitor.pos.local.device

import com.ixvitor.pos.start.PosHost
import java.security.KeyStore
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductionRulesTest {
  private val app = PosHost.launch()
  private val till = openTill(app)

  @Test
  fun lockingRefusesRequestsAndStaleContextKeys() {
    app.call("IxvitorPosAuth", "lockPos")
    // lockPos leaves a new context key. The till's old key is stale, and the new key is refused
    // with POS_LOCKED until the register is unlocked.
    val context = app.call("IxvitorPosAuth", "operatorContext") as String
    assertEquals("POS_OPERATOR_CHANGED", failure { app.pos("bindings", till.context) })
    assertEquals("POS_LOCKED", failure { app.pos("bindings", context) })
    assertEquals("POS_LOCKED", failure { app.api(context, "GET", "/device/v1/config") })
    // Unlocking with the till's PIN lets the same new key through.
    app.call("IxvitorPosAuth", "unlockPos", "480317")
    assertEquals(listOf(BINDING), (app.posMap("bindings", context)["bindings"] as List<*>).map { (it as Map<*, *>)["bindingId"] })
  }

  @Test
  fun aSignatureByAnotherKeyIsRefusedByTheServer() {
    // The device key is replaced on the phone: what the app now signs no longer verifies against the enrolled key.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ixvitor-pos-production-device-p256-v1")
    ProductionDeviceStore(app.activity).update { it.remove("deviceKey") }
    assertEquals("DEVICE_AUTHORIZATION_REQUIRED", failure { app.api(till.context, "GET", "/device/v1/config") })
  }

  @Test
  fun paymentsAgainstAStaleAuthorityOrTheRegisterAreRefused() {
    val identity = scopeIdentity(app, till.context)
    fun sale(amount: String) = JSONObject().put("operationId", UUID.randomUUID().toString()).put("scopeIdentity", identity)
      .put("amountAtomic", amount).put("currency", "USD").put("paymentMethod", "card")
    // An authority reference at version 2, which the server answers with VERSION_CONFLICT.
    val stale = JSONObject().put("mode", "daily").put("authorizationId", "cauth_ixvitor_daily").put("version", 2)
      .put("paymentMethodConfigurationId", "pmc_ixvitor_card_present")
    assertEquals("VERSION_CONFLICT", failure { app.api(till.context, "POST", "/device/v1/payments", sale("2500").put("authorityRef", stale)) })
    // The first sale stays awaiting payment and so blocks the next sale on the same register.
    createPayment(app, till.context)
    // A second sale while the first waits on the register.
    assertEquals("REGISTER_PAYMENT_PENDING", failure { app.api(till.context, "POST", "/device/v1/payments", sale("100")) })
  }
}
