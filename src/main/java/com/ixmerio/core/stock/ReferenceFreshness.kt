/*
 * Checks that reference data fetched before a snapshot stays within a combined age budget.
 */
package com.ixmerio.core.stock

import java.time.Duration
import java.time.Instant

fun isReferenceDataFresh(
  fetchedAt: Instant?,
  snapshotAt: Instant,
  elapsedSinceSnapshotMillis: Long,
  maxAgeMillis: Long = 5 * 60 * 1000,
): Boolean {
  if (fetchedAt == null || fetchedAt > snapshotAt || elapsedSinceSnapshotMillis < 0) {
    return false
  }
  val serverAge = Duration.between(fetchedAt, snapshotAt).toMillis()
  // Example: with max 300000 ms and a server age of 100000 ms, up to 200000 ms may elapse.
  return serverAge <= maxAgeMillis && elapsedSinceSnapshotMillis <= maxAgeMillis - serverAge
}
