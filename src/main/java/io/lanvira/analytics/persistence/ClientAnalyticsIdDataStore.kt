package io.lanvira.analytics.persistence

import kotlinx.coroutines.flow.Flow

/**
 * Keeps the client analytics id on the device; clientId emits null while none is stored.
 */
internal interface ClientAnalyticsIdDataStore {
    val clientId: Flow<String?>

    suspend fun saveClientId(clientAnalyticsId: String)

    suspend fun clearClientId()
}
