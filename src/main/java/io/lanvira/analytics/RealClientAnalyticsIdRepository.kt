/*
 * Returns the stored client analytics ID, or saves and returns a new lowercased generateUuid value
 * when none exists; clearing removes the stored one.
 */
package io.lanvira.analytics

import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import kotlinx.coroutines.flow.firstOrNull
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealClientAnalyticsIdRepository(
    private val clientAnalyticsIdDataStore: ClientAnalyticsIdDataStore,
) : ClientAnalyticsIdRepository {
    override suspend fun loadClientAnalyticsId(): String {
        // Reads just the first emission, so null from an absent key triggers generation.
        return clientAnalyticsIdDataStore.clientId.firstOrNull() ?: run {
            val uuid = generateUuid().lowercase()
            clientAnalyticsIdDataStore.saveClientId(uuid)
            uuid
        }
    }

    override suspend fun clearClientAnalyticsId() {
        clientAnalyticsIdDataStore.clearClientId()
    }
}
