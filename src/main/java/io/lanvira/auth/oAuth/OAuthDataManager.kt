package io.lanvira.auth.oAuth

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object OAuthDataManager {
    private var customTabContinuation: Continuation<Result<String>>? = null

    // Register and await the custom tab result from the OAuth flow
    suspend fun awaitCustomTabResult(): Result<String> {
        // Only one flow waits at a time; an earlier waiter is failed, not left suspended.
        customTabContinuation?.let {
            // Resume any existing OAuth continuation with a failure result
            it.resume(Result.failure(Exception("OAuth flow cancelled - new login initiated")))
            customTabContinuation = null
        }
        return suspendCoroutine { continuation -> customTabContinuation = continuation }
    }

    // Resume the pending continuation with the result
    fun handleCustomTabResult(result: Result<String>) {
        customTabContinuation?.resume(result)
        // Clearing stops a later result from resuming the same continuation twice, which throws.
        customTabContinuation = null
    }
}
