/*
 * Holds one client analytics ID under a single Preferences key in the holder's DataStore, reading
 * it as a flow and writing or removing it through edit; the @KmpAppScope scoping shares one
 * instance within its component.
 */
package io.lanvira.analytics.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealClientAnalyticsIdDataStore(
    clientAnalyticsIdDataStoreHolder: ClientAnalyticsIdDataStoreHolder,
) : ClientAnalyticsIdDataStore {
    private val dataStore = clientAnalyticsIdDataStoreHolder.getDataStore()

    private val clientAnalyticsIdKey = stringPreferencesKey("client_analytics_id")

    /**
     * Emits null while the key is absent, including after clearClientId, and emits again on each
     * stored change.
     */
    override val clientId: Flow<String?> = dataStore.data.map { preferences ->
        preferences[clientAnalyticsIdKey]
    }

    override suspend fun saveClientId(clientAnalyticsId: String) {
        dataStore.edit { preferences ->
            preferences[clientAnalyticsIdKey] = clientAnalyticsId
        }
    }

    override suspend fun clearClientId() {
        // Removing an absent key changes nothing, so clearing twice is harmless.
        dataStore.edit { preferences ->
            preferences.remove(clientAnalyticsIdKey)
        }
    }
}
