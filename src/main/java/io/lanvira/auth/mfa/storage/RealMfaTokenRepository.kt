/*
 * Keeps one MFA token string in the auth session's preferences DataStore. Saves and deletes go
 * through edit, and reads take the first snapshot of the data flow. Deleting also tries to clear
 * the current user's MFA state in the web view, resolving the handler and auth manager lazily only
 * then.
 */
package io.lanvira.auth.mfa.storage

import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.di.KmpAppScope
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.WebViewHandler
import kotlinx.coroutines.flow.first
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
class RealMfaTokenRepository(
    authSessionDataStoreHolder: AuthSessionDataStoreHolder,
    private val lazyWebViewHandler: Lazy<WebViewHandler>,
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>,
) : MfaTokenRepository {
    private val dataStore = authSessionDataStoreHolder.dataStore

    @VisibleForTesting
    val mfaTokenKey: Preferences.Key<String> = stringPreferencesKey("mfaTokenV1")

    override suspend fun saveMfaToken(mfaToken: String) {
        dataStore.edit { prefs ->
            prefs[mfaTokenKey] = mfaToken
        }
    }

    override suspend fun retrieveMfaToken(): String? {
        // first() takes one current snapshot instead of collecting, so the call returns; null
        // means nothing was saved or it was deleted.
        val preferences = dataStore.data.first()
        return preferences[mfaTokenKey]
    }

    override suspend fun deleteMfaToken() {
        dataStore.edit { prefs ->
            prefs.remove(mfaTokenKey)
        }
        // Best effort clearing of user's MFA methods in the web view
        try {
            val webviewHandler = lazyWebViewHandler.value
            // The stored token is already removed here, so an uninitialized web view only skips
            // the clearing step.
            if (!webviewHandler.isWebViewInitialized()) return

            val authManager = lazyInternalAuthManager.value
            // With no authenticated user the id is null and clearing is skipped; exceptions from
            // this block are swallowed.
            val userId =
                authManager.authenticatedOrDefault(onAuthenticated = { it.user.id }, default = { null })
            if (userId != null) {
                webviewHandler.clearMfa(
                    ClearMfaRequestData(userId),
                )
            }
        } catch (_: Exception) {
            // ignore
        }
    }
}
