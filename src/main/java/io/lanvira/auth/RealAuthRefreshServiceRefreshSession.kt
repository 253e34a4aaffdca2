package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.network.ApiResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes the session for this token pair, reusing a kept result when the same pair was
 * refreshed before and its result was not evicted.
 */
internal suspend fun RealAuthRefreshService.refreshSessionLocked(
    authToken: String,
    refreshToken: String,
    currentLoginMethod: LoginMethod,
): ApiResult<AuthSessionResponse> =
    coroutineScope {
        val tokens = AuthTokens(authToken, refreshToken)
        // Lookup, request and eviction all run under the mutex, so refreshes run one at a time and
        // a caller never sees a half-updated cache entry.
        this@refreshSessionLocked.mutex.withLock {
            // If there's already a refresh in progress for the same tokens, wait for its
            // result instead of issuing a duplicate request.
            //
            // The cached entry is evicted when:
            //   - the await is cancelled
            //   - the response issued no new tokens (Ignore or unchanged tokens)
            //   - the error is anything other than an Http error in SESSION_REFRESH_CACHEABLE_CODES
            this@refreshSessionLocked.tasks[tokens]?.await()?.let { cached -> return@withLock cached }

            // Kick off a new refresh and cache it for concurrent callers.
            val task =
                this@coroutineScope.async {
                    // The request is a child of this call's scope, so cancelling the caller also
                    // cancels the request.
                    this@refreshSessionLocked.authRepository.refreshSession(authToken, refreshToken, currentLoginMethod)
                }
            this@refreshSessionLocked.tasks[tokens] = task

            val result =
                try {
                    task.await()
                } catch (e: CancellationException) {
                    // Drop the cancelled task so later callers with these tokens don't await it
                    // and get a cancellation instead of a result.
                    this@refreshSessionLocked.tasks.remove(tokens)
                    throw e
                }

            when (result) {
                is ApiResult.Success -> {
                    // Evict when the response didn't actually issue new tokens to the caller --
                    // either explicitly (Ignore) or implicitly (same tokens returned).
                    val response = result.value
                    val sameAuthTokensReturned =
                        this@refreshSessionLocked.getAccessToken(response) == tokens.accessToken &&
                            this@refreshSessionLocked.getRefreshToken(response) == tokens.refreshToken
                    if (response.sessionUpdateAction is SessionUpdateAction.Ignore || sameAuthTokensReturned) {
                        this@refreshSessionLocked.lanviraLogger.debug(
                            "Session refresh: no new tokens issued " +
                                "(action=${response.sessionUpdateAction::class.simpleName}), " +
                                "evicting cached response",
                        )
                        this@refreshSessionLocked.tasks.remove(tokens)
                    }
                }
                is ApiResult.Error -> {
                    // Evict for everything except rejections in SESSION_REFRESH_CACHEABLE_CODES,
                    // so the next caller gets a fresh attempt after a transient failure.
                    val isCacheableRejection =
                        result is ApiResult.Error.HttpError &&
                            SESSION_REFRESH_CACHEABLE_CODES.contains(result.code)
                    if (!isCacheableRejection) {
                        this@refreshSessionLocked.lanviraLogger.debug(
                            "Session refresh: transient failure " +
                                "(${result::class.simpleName}), evicting cached response " +
                                "so next caller retries",
                        )
                        this@refreshSessionLocked.tasks.remove(tokens)
                    }
                }
            }
            // The caller gets this result whether or not it stays cached.
            result
        }
    }
