// A cashier's start at the register, as the app's JavaScript does it: sign in through the browser, enroll this
// register, set the PIN, start the operator session, connect the reader, take a card payment and print its receipt.
// Every native call blocks until its promise settles; each result is logged.
var A = NativeModules.IxvitorPosAuth, P = NativeModules.IxvitorProductionPos;
function show(label, value) { console.log(label + ": " + JSON.stringify(value)); return value; }

var rt = show("auth runtime", A.getRuntime());
show("pos runtime", P.getRuntime());
show("register", A.getPosUnlockState());

// Sign-in: OIDC authorization code with PKCE in the phone's browser.
A.beginPosSignIn();
var ctx = A.operatorContext();
var verifier = A.randomBase64Url(32), nonce = A.randomBase64Url(32);
var q = { response_type: "code", client_id: rt.clientId, redirect_uri: rt.redirectUri,
  scope: "openid " + rt.requiredScope, resource: rt.audience, state: A.randomBase64Url(32), nonce: nonce,
  code_challenge: A.sha256Base64Url(verifier), code_challenge_method: "S256", prompt: "login" };
var url = rt.authorizationEndpoint + "?" + Object.keys(q).map(function (k) { return k + "=" + encodeURIComponent(q[k]); }).join("&");
var callback = show("browser returned", A.authorize(ctx, url, rt.redirectUri));
var code = decodeURIComponent(/[?&]code=([^&]+)/.exec(callback)[1]);
var t = A.postForm(ctx, rt.tokenEndpoint, { grant_type: "authorization_code", client_id: rt.clientId,
  redirect_uri: rt.redirectUri, code: code, code_verifier: verifier });
show("token exchange", { status: t.status, token_type: t.body.token_type, expires_in: t.body.expires_in });
var v = show("tokens verified", A.verifyTokens(ctx, { issuer: rt.issuer, clientId: rt.clientId, audience: rt.audience,
  requiredScope: rt.requiredScope, accessToken: t.body.access_token, idToken: t.body.id_token, nonce: nonce }));
var prior = A.readAuthState(ctx);
show("session stored", A.compareAndSwapAuthState(ctx, prior && JSON.parse(prior).revision, JSON.stringify({
  kind: "active", revision: A.randomBase64Url(32), runtimeKey: JSON.stringify(rt),
  accessToken: t.body.access_token, refreshToken: t.body.refresh_token, subject: v.subject, expiresAt: v.expiresAt,
  sessionStartedAt: v.authenticatedAt, sessionExpiresAt: v.authenticatedAt + 2592000 })));
A.finishOperatorSignIn();
ctx = A.operatorContext();
show("operators", A.operatorProfiles());

// Enrollment: this register is bound to the store's front counter.
show("enrollment before", P.enrollmentStatus());
var bindings = show("bindings", P.bindings(ctx)).bindings;
show("enrolled", P.enroll(ctx, bindings[0].bindingId));

// The PIN: set, then the register locks and the PIN opens it again (locking renews the operator context).
show("PIN set", A.setPosPin("480317", "480317"));
show("locked", A.lockPos());
show("unlocked", A.unlockPos("480317"));
ctx = A.operatorContext();

// The operator session at this register.
show("operator", P.activateOperator(ctx));

// Tap to Pay reader: the reader asks the app to authorize its connection token.
DeviceEventEmitter.addListener("IxvitorPosAuthorizationRequired", function (e) {
  show("reader asks for authorization", e);
  P.completeReaderAuthorization(e.requestId, e.contextKey, null);
});
show("reader", P.connectReader(ctx));

// A card payment of $12.50 under the store's daily collection authority: reserved, created on the POS API,
// collected by the reader. The reader scope key is the scope identity (a JSON array: operator, device, binding,
// merchant, ...), then "|" and the context.
var key = P.readerScopeKey(ctx), scope = JSON.parse(key.substring(0, key.lastIndexOf("|")));
var envelope = P.reservePayment(ctx, JSON.stringify({ scopeIdentity: JSON.stringify(scope.slice(1)),
  amountAtomic: "1250", currency: "USD", paymentMethod: "card", authorityRef: { mode: "daily",
  authorizationId: "cauth_ixvitor_daily", version: 1, paymentMethodConfigurationId: "pmc_ixvitor_card_present" } }));
var payment = P.apiRequest(ctx, "POST", "/device/v1/payments", JSON.stringify(envelope));
show("payment created", { operationId: payment.operationId, paymentIntentId: payment.paymentIntentId, amountAtomic: payment.amountAtomic });
show("payment processed", P.processPayment(ctx, payment.clientSecret, payment.paymentIntentId, payment.amountAtomic, "USD", "card", payment.operationId));
var record = P.apiRequest(ctx, "GET", "/device/v1/payments/" + payment.operationId, null);
show("payment record", { paymentStatus: record.paymentStatus, amountAtomic: record.amountAtomic, currency: record.currency, receiptId: record.receiptId });

// The receipt, on the register's printer.
show("receipt", P.printReceipt(ctx, record.receiptId));
