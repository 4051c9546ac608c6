/*
 * Obtains a connection token through a fixed sequence: check that the caller is still current, ask
 * refresh for authorization, then fetch the token inside the dispatch callback. Every path ends in
 * complete, which runs at most once through the completed flag, with either a token or a failure
 * code. Currency is rechecked before refresh, when refresh answers, before fetching and after
 * fetching. A stale request therefore reports AUTHORIZATION_REQUIRED instead of a token.
 */
package com.ixvitor.pos.local.device

import java.util.concurrent.atomic.AtomicBoolean

internal object ProductionReaderTokenFlow {
    fun request(
        isCurrent: () -> Boolean,
        refresh: (((String?) -> Unit) -> Unit),
        dispatch: ((() -> Unit) -> Unit),
        fetch: () -> String,
        complete: (String?, String?) -> Unit,
    ) {
        // Guards against the refresh callback being delivered more than once.
        val refreshed = AtomicBoolean(false)
        val completed = AtomicBoolean(false)
        val once = { token: String?, failure: String? ->
            if (completed.compareAndSet(false, true)) complete(token, failure)
        }
        // Exceptions from isCurrent count as not current.
        fun current(): Boolean = try {
            isCurrent()
        } catch (_: Exception) {
            false
        }
        if (!current()) {
            once(null, "AUTHORIZATION_REQUIRED")
            return
        }
        try {
            refresh { authFailure ->
                if (!refreshed.compareAndSet(false, true)) return@refresh
                if (!current()) {
                    once(null, "AUTHORIZATION_REQUIRED")
                } else if (authFailure != null) {
                    once(null, ProductionReaderStatus.safeCode(authFailure) ?: "AUTH_TEMPORARILY_UNAVAILABLE")
                } else {
                    try {
                        dispatch {
                            if (!current()) {
                                once(null, "AUTHORIZATION_REQUIRED")
                                return@dispatch
                            }
                            try {
                                val token = fetch()
                                // Checked again after fetch returns, since currency may change
                                // during the call.
                                if (!current()) once(null, "AUTHORIZATION_REQUIRED")
                                else if (token.isEmpty()) once(null, "CONNECTION_TOKEN_UNAVAILABLE")
                                else once(token, null)
                            } catch (failure: ProductionHttpFailure) {
                                once(null, ProductionHttpPolicy.authorizationCode(failure.code) ?: "CONNECTION_TOKEN_UNAVAILABLE")
                            } catch (_: Exception) {
                                once(null, "CONNECTION_TOKEN_UNAVAILABLE")
                            }
                        }
                    } catch (_: Exception) {
                        // Covers dispatch throwing synchronously; once ignores this if the
                        // dispatched block already completed.
                        once(null, "CONNECTION_TOKEN_UNAVAILABLE")
                    }
                }
            }
        } catch (_: Exception) {
            // Reached when refresh itself throws, either before or after invoking its callback.
            once(null, "AUTH_TEMPORARILY_UNAVAILABLE")
        }
    }
}
