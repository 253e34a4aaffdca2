package io.lanvira.analytics

import java.util.UUID

/**
 * This install's client analytics id, sent as the lanvira-ca-id header and with each event. It is
 * made on first use and kept until clearClientAnalyticsId (logout).
 */
public interface ClientAnalyticsIdRepository {
    suspend fun loadClientAnalyticsId(): String

    suspend fun clearClientAnalyticsId()
}

internal fun generateUuid(): String = UUID.randomUUID().toString()
