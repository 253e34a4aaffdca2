/*
 * Polls a suspend verifier on a coroutine scope using a schedule of delays, passing each non-null
 * result to onObservation and reporting a manual-retry flag through onRetryAvailable. start
 * launches a timer job and the automatic check job, retry runs one immediate check, and stop
 * cancels both. A generation counter, together with isCurrent, gates every callback so that stale
 * jobs stay silent.
 */
package com.ixmerio.app.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Runs a few automatic verification attempts, then offers a manual retry once the retry delay has elapsed and no check is running. */
class SessionRestoreRecovery<T : Any>(
    private val scope: CoroutineScope,
    private val isCurrent: () -> Boolean,
    private val verify: suspend () -> T?,
    private val onObservation: (T) -> Unit,
    private val onRetryAvailable: (Boolean) -> Unit,
    private val attemptTimeoutMs: Long = 6_000,
    private val retryAvailableAfterMs: Long = 12_000,
    private val automaticDelaysMs: List<Long> = listOf(1_000, 2_000, 4_000),
) {
    private var checkJob: Job? = null
    private var delayJob: Job? = null
    private var started = false
    private var observerReady = false
    private var retryReady = false
    /**
     * start and stop both increment this value. Each job captures it and exits once it changes, so
     * a job that resumes after cancellation cannot fire callbacks.
     */
    private var generation = 0L

    init {
        require(attemptTimeoutMs > 0 && retryAvailableAfterMs >= 0)
        require(automaticDelaysMs.isNotEmpty() && automaticDelaysMs.all { it >= 0 })
    }

    fun start() {
        if (started || !isCurrent()) return
        started = true
        observerReady = false
        generation += 1
        val age = generation
        setRetryReady(false)
        delayJob = scope.launch {
            delay(retryAvailableAfterMs)
            if (!current(age)) return@launch
            observerReady = true
            // Retry opens only if no check is running when the timer fires. Otherwise the check's
            // finally block opens it.
            if (checkJob?.isActive != true) setRetryReady(true)
        }
        check(age, automaticDelaysMs)
    }

    fun retry() {
        if (started && retryReady && checkJob?.isActive != true && isCurrent()) {
            setRetryReady(false)
            // Reuses the current generation with a single zero delay, so a manual retry makes
            // exactly one attempt right away.
            check(generation, listOf(0L))
        }
    }

    fun stop() {
        generation += 1
        started = false
        observerReady = false
        checkJob?.cancel()
        checkJob = null
        delayJob?.cancel()
        delayJob = null
        setRetryReady(false)
    }

    private fun check(age: Long, delays: List<Long>) {
        checkJob = scope.launch {
            try {
                for (delayMs in delays) {
                    delay(delayMs)
                    if (!current(age)) return@launch
                    val observed = try {
                        withTimeoutOrNull(attemptTimeoutMs) { verify() }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        null
                    }
                    if (!current(age)) return@launch
                    observed?.let(onObservation)
                    if (!current(age)) return@launch
                }
            } finally {
                // Runs on completion or cancellation. With the defaults, the 12 s timer can fire
                // during an attempt, because attempts start at 1, 3 and 7 s and each can take up
                // to 6 s. In that case retry opens here.
                if (current(age) && observerReady) setRetryReady(true)
            }
        }
    }

    private fun current(age: Long) = started && generation == age && isCurrent()

    private fun setRetryReady(ready: Boolean) {
        // Deduplicates so that onRetryAvailable fires only on a change.
        if (retryReady != ready) {
            retryReady = ready
            onRetryAvailable(ready)
        }
    }
}
