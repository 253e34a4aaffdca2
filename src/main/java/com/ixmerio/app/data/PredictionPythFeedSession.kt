/*
 * Shares one snapshot stream and fetches the terms for the round derived from the snapshot's
 * server time, where each round spans 90 seconds. The terms and an unavailable round id sit in
 * single-slot fields that only roundTerms fills, and both callers and the foreground loop use it.
 * startForeground and stopForeground keep a holder count. The first start launches a loop that
 * keeps the stream collected and polls for terms, and the last stop schedules its cancellation
 * after a grace delay.
 */
package com.ixmerio.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the prediction feed and the terms of the current round.
 *
 * The feed runs only while at least one holder keeps it in the foreground.
 * Releases wait a grace period before the feed job is cancelled, so a quick
 * re-acquire keeps it running.
 */
class PredictionPythFeedSession(
    val client: PredictionPythClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val stopGraceMs: Long = 25_000L,
    private val subscriberStopGraceMs: Long = 5_000L,
    snapshotStream: Flow<PythEthSnapshot> = client.stream(),
) {
    /**
     * Upstream collection stops subscriberStopGraceMs after the last collector leaves, and until
     * the first emission readers see an empty PythEthSnapshot.
     */
    val snapshots: StateFlow<PythEthSnapshot> = snapshotStream.stateIn(
        scope = scope,
        started = SharingStarted.WhileSubscribed(subscriberStopGraceMs),
        initialValue = PythEthSnapshot(),
    )
    /**
     * The holder count and the two jobs are only touched under this instance's monitor.
     */
    private var foregroundHolders = 0
    private var foregroundJob: Job? = null
    private var pendingStop: Job? = null

    /**
     * Each holds a single round, so a fetch for another round overwrites it, and the getters below
     * hide stale entries.
     */
    @Volatile private var cachedTerms: PythEthRoundTerms? = null
    @Volatile private var omittedPoolId: Long? = null
    private val termsMutex = Mutex()

    val currentSnapshot: PythEthSnapshot get() = snapshots.value
    /**
     * The round id is server-time millis floor-divided by 90_000: at 185_000 ms it is 2, so cached
     * terms for round 1 read as null.
     */
    val currentRoundTerms: PythEthRoundTerms?
        get() = currentSnapshot.takeIf { it.hasServerTime }
            ?.let { snapshot -> cachedTerms?.takeIf { terms -> terms.poolId == snapshot.nowMillis().floorDiv(90_000L) } }
    val unavailableRoundId: Long?
        get() = currentSnapshot.takeIf { it.hasServerTime }
            ?.let { snapshot -> omittedPoolId?.takeIf { roundId -> roundId == snapshot.nowMillis().floorDiv(90_000L) } }

    suspend fun roundTerms(poolId: Long): PythEthRoundTerms {
        cachedTerms?.takeIf { it.poolId == poolId }?.let { return it }
        if (omittedPoolId == poolId) throw PredictionRoundUnavailableException()
        // Rechecks under the lock so that concurrent callers for one round make a single client
        // call; failures other than unavailability leave nothing cached and are retried later.
        return termsMutex.withLock {
            cachedTerms?.takeIf { it.poolId == poolId }?.let { return it }
            if (omittedPoolId == poolId) throw PredictionRoundUnavailableException()
            try {
                client.roundTerms(poolId).also { cachedTerms = it }
            } catch (error: PredictionRoundUnavailableException) {
                omittedPoolId = poolId
                throw error
            }
        }
    }

    @Synchronized
    fun startForeground() {
        foregroundHolders += 1
        // Cancelling a pending stop lets a re-acquire within the grace period keep the existing
        // job running.
        pendingStop?.cancel()
        pendingStop = null
        if (foregroundJob?.isActive == true) return

        foregroundJob = scope.launch {
            // Keeps the shared snapshot flow subscribed while the foreground job runs.
            launch { snapshots.collect { } }
            // -1 differs from any real round, so the first round seen resets the failure counter.
            var lastTermsPoolId = -1L
            var consecutiveFailures = 0
            while (isActive) {
                val snapshot = currentSnapshot
                if (snapshot.hasServerTime) {
                    val poolId = snapshot.nowMillis().floorDiv(90_000L)
                    if (poolId != lastTermsPoolId) {
                        lastTermsPoolId = poolId
                        consecutiveFailures = 0
                    }
                    if (poolId > 0) {
                        val cached = currentRoundTerms
                        if (cached?.poolId != poolId && unavailableRoundId != poolId) {
                            try {
                                roundTerms(poolId)
                                consecutiveFailures = 0
                            } catch (error: CancellationException) {
                                throw error
                            } catch (_: PredictionRoundUnavailableException) {
                                // Not counted as a feed failure; no backoff.
                            } catch (_: Exception) {
                                consecutiveFailures += 1
                                delay(
                                    if (consecutiveFailures <= 3) {
                                        // Waits 1, 2 and then 4 seconds for the first three
                                        // failures, then 30 seconds each time; a success or a new
                                        // round resets the count.
                                        1_000L shl (consecutiveFailures - 1)
                                    } else {
                                        30_000L
                                    },
                                )
                            }
                        }
                    }
                }
                delay(250)
            }
        }
    }

    @Synchronized
    fun stopForeground() {
        // Unmatched stops are ignored, so the count never goes negative.
        if (foregroundHolders == 0) return
        foregroundHolders -= 1
        if (foregroundHolders != 0) return
        pendingStop?.cancel()
        pendingStop = scope.launch {
            delay(stopGraceMs)
            // Rechecks under the same monitor, since startForeground may have run during the
            // delay.
            synchronized(this@PredictionPythFeedSession) {
                if (foregroundHolders == 0) {
                    foregroundJob?.cancel()
                    foregroundJob = null
                }
                pendingStop = null
            }
        }
    }

    /**
     * Cancels every job in the scope, including the shared snapshot stream.
     */
    fun close() = scope.cancel()
}
