/*
 * Retries operations that fail because MFA verification is needed. withMfaHandling runs an
 * operation with the stored MFA token. If the result is flagged as needing MFA and a config is
 * set, it calls the config's listener on the main dispatcher and suspends until
 * resumeBlockedActions is called or the config timeout elapses. On success it reads the token
 * again and runs the operation a second time; on failure or timeout it returns the mapped error.
 * All suspended callers share one continuation list, so a single resumeBlockedActions call
 * releases every waiting operation with the same outcome.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import kotlin.Lazy
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of MfaManager that coordinates MFA operations and provides
 * mechanisms for operations to wait for successful verification.
 */
@KmpAppScope
@Inject
public class RealMfaManager(
    initialMfaConfig: MfaConfig?,
    private val lanviraLogger: LanviraLogger,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
    private val lazyMfaTokenRepository: Lazy<MfaTokenRepository>,
) : MfaManager {
    /**
     * Filled by waitForMfaVerification and drained by resumeBlockedActions; holds one entry per
     * operation currently waiting.
     */
    private val mfaContinuations = mutableListOf<Continuation<Result<Unit>>>()
    /**
     * Replaced through setConfig; while null, MFA errors are returned as they are and no listener
     * is called.
     */
    private var mfaConfig: MfaConfig? = initialMfaConfig

    override suspend fun <T> withMfaHandling(
        operation: suspend (String?) -> T,
        isPromptForMfaError: (T) -> Boolean,
        mapMfaError: (Throwable) -> T,
    ): T {
        val mfaToken = lazyMfaTokenRepository.value.retrieveMfaToken()
        val result: T = operation(mfaToken)

        if (isPromptForMfaError(result).not()) return result

        // Without a config nobody can complete verification, so the original failing result is
        // returned.
        val config: MfaConfig = this.mfaConfig ?: return result

        // User object is required for MFA listener
        val lanviraUser: LanviraUser = lazyInternalAuthManager.value.lanviraUser

        lanviraLogger.info("MFA verification required for operation")
        lanviraLogger.debug("Triggering MFA listener for user: ${lanviraUser.id}")

        withContext(Dispatchers.Main.immediate) {
            config.listener.onMfaRequired(lanviraUser)
        }

        // Wait until continuation resumes
        val mfaError: Throwable? = waitForMfaVerification(config.timeout).exceptionOrNull()

        if (mfaError != null) {
            lanviraLogger.info("MFA verification failed: ${mfaError.message}")
            return mapMfaError(mfaError)
        }

        lanviraLogger.info("MFA verification completed - retrying operation")

        // Op can assume the new valid MFA token is persisted in the repo
        val freshToken = lazyMfaTokenRepository.value.retrieveMfaToken()
        // The retried result is returned as is, even if it asks for MFA again; there is no further
        // prompt.
        return operation(freshToken)
    }

    /**
     * A null error means verification succeeded; any other value fails every waiting operation
     * with that error.
     */
    override fun resumeBlockedActions(mfaError: Throwable?) {
        if (mfaContinuations.isEmpty()) {
            lanviraLogger.warning("resumeBlockedActions called but no operations are suspended")
            return
        }

        // Cleared before resuming so each continuation is resumed only once.
        val continuations = mfaContinuations.toList()
        mfaContinuations.clear()
        val count = continuations.size
        if (mfaError == null) {
            lanviraLogger.info("MFA verification completed - resuming $count blocked action(s)")
            continuations.forEach { continuation -> continuation.resume(Result.success(Unit)) }
        } else {
            lanviraLogger.info(
                "MFA verification failed or cancelled: ${mfaError.message} - failing $count blocked action(s)",
            )
            continuations.forEach { continuation -> continuation.resume(Result.failure(mfaError)) }
        }
    }

    override fun setConfig(config: MfaConfig?) {
        lanviraLogger.info("MFA config ${if (config != null) "updated" else "cleared"}")
        mfaConfig = config
    }

    private suspend fun waitForMfaVerification(timeout: Duration): Result<Unit> =
        withContext(Dispatchers.Main.immediate) {
            var pending: Continuation<Result<Unit>>? = null
            try {
                withTimeoutOrNull(timeout) {
                    suspendCancellableCoroutine<Result<Unit>> { pending = it; mfaContinuations.add(it) }
                }
            } finally {
                // Runs on timeout or cancellation, so later resumeBlockedActions calls skip a
                // waiter that is gone. After a normal resume the list is already cleared, and this
                // does nothing.
                pending?.let { mfaContinuations.remove(it) }
            }
        } ?: run {
            lanviraLogger.error("MFA verification timed out after $timeout")
            Result.failure(AuthenticationException("MFA verification timed out. Please try again."))
        }
}
