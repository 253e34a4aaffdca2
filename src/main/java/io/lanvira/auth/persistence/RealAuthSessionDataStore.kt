/*
 * Keeps one auth session as a serialized string under a single Preferences key and exposes it as a
 * flow. Saving writes the whole session through the serializer, and clearing removes the key.
 * Readers see each change through the flow.
 */
package io.lanvira.auth.persistence

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import me.tatarka.inject.annotations.Inject

/** Real implementation of the AuthSessionDataStore that persists auth session data in Datastore Preferences. */
@KmpAppScope
@Inject
class RealAuthSessionDataStore(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    private val authSessionSerializer: InternalAuthSessionSerializer,
) : AuthSessionDataStore {

    private val dataStore: DataStore<Preferences> = authSessionDataStoreHolder.dataStore

    private val authSessionInfo = stringPreferencesKey("auth_session_info")

    /**
     * Every emission of the store's data re-reads the key. An absent key yields null without
     * calling the serializer, and a stored string goes through deserializeOrNull.
     */
    override val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?> =
        authSessionDataStoreHolder.dataStore.data
            .map { it[authSessionInfo] }
            .map { json -> json?.let { authSessionSerializer.deserializeOrNull(it) } }

    override suspend fun saveAuthSession(session: InternalAuthSession) {
        // Each save replaces any earlier session stored under the same key.
        dataStore.edit { preferences ->
            preferences[authSessionInfo] = authSessionSerializer.serialize(session)
        }
    }

    override suspend fun clearAuthSession() {
        // After removal, the flow emits null for the missing key.
        dataStore.edit { preferences -> preferences.remove(authSessionInfo) }
    }
}
