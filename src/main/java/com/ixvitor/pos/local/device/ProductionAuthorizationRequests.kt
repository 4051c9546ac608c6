/*
 * Keeps a table of pending authorization requests and merges callers that ask for the same
 * context, scope and generation into one entry. The first caller's request is stored and later
 * callers only add their callback. The entry is removed by complete, timeout or retireAll, and its
 * callbacks run only after the lock is released. The map is shared mutable state, so every access
 * goes through the object's monitor.
 */
package com.ixvitor.pos.local.device

class ProductionAuthorizationRequests {
    data class Request(
        val id: String,
        val context: String,
        val scope: String,
        val generation: Long,
        val deadline: Long
    )
    private data class Pending(
        val request: Request,
        val callbacks: MutableList<(String?) -> Unit>
    )
    private val pending = mutableMapOf<String, Pending>()

    @Synchronized
    fun begin(
        request: Request,
        callback: (String?) -> Unit
    ): Pair<Request, Boolean> {
        /**
         * A matching entry takes the callback, and the new request's id and deadline are ignored.
         * The caller gets back the stored request and false, meaning no new request should be
         * started.
         */
        pending.values.firstOrNull {
            it.request.context == request.context &&
                it.request.scope == request.scope &&
                it.request.generation == request.generation
        }?.let {
            // Each entry holds at most 16 callbacks. Past that, check throws IllegalStateException
            // and the callback is not added.
            check(it.callbacks.size < 16)
            it.callbacks += callback
            return it.request to false
        }
        /**
         * At most 8 distinct requests can be pending at once.
         */
        check(pending.size < 8)
        pending[request.id] = Pending(request, mutableListOf(callback))
        return request to true
    }

    fun complete(
        id: String,
        context: String,
        now: Long,
        current: (Request) -> Boolean,
        code: String?
    ) {
        // Removing the entry under the lock means its callbacks run at most once. Running them
        // outside the lock keeps a slow callback from blocking begin on other threads.
        val entry = synchronized(this) {
            val found = pending[id] ?: return
            // A wrong context leaves the entry pending and untouched.
            if (found.request.context != context) return
            pending.remove(id)!!
        }
        val result =
            when {
                // The deadline is checked before current(). With deadline 100 and now 100, the
                // result is AUTH_TEMPORARILY_UNAVAILABLE even if the request is still current.
                now >= entry.request.deadline -> "AUTH_TEMPORARILY_UNAVAILABLE"
                !current(entry.request) -> "AUTHORIZATION_REQUIRED"
                else -> code
            }
        entry.callbacks.forEach {
            try {
                it(result)
            } catch (e: Exception) {
                // a failing callback must not keep the others from running
            }
        }
    }

    /**
     * current is always true here, so the result is AUTH_TEMPORARILY_UNAVAILABLE whether or not
     * the deadline has passed.
     */
    fun timeout(request: Request, now: Long) {
        complete(
            request.id,
            request.context,
            now,
            { true },
            "AUTH_TEMPORARILY_UNAVAILABLE"
        )
    }

    fun retireAll() {
        val all = synchronized(this) {
            pending.values.toList().also { pending.clear() }
        }
        all.forEach { entry ->
            entry.callbacks.forEach {
                try {
                    it("AUTHORIZATION_REQUIRED")
                } catch (e: Exception) {
                    // a failing callback must not keep the others from running
                }
            }
        }
    }
}
