package io.lanvira.auth.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import io.lanvira.auth.internal.InternalAuthSession
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.di.PreferencesDataStores
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.Serializable

/**
 * The saved session: its tokens and login method, kept across restarts.
 */
public interface AuthSessionDataStore {
    val internalAuthSessionTokens: Flow<InternalAuthSessionTokens?>

    suspend fun saveAuthSession(session: InternalAuthSession)

    suspend fun clearAuthSession()
}

@Serializable
public data class InternalAuthSessionTokens(
    val accessToken: String,
    val refreshToken: String,
    val loginMethod: LoginMethod,
    val identityToken: String? = null,
)

/**
 * Opens the preferences file that holds the session (and the MFA token). Every holder of the file
 * shares one store (PreferencesDataStores).
 */
public class AuthSessionDataStoreHolder(context: Context) {
    val dataStore: DataStore<Preferences> = PreferencesDataStores.get(context, "lanvira_auth_session")
}
