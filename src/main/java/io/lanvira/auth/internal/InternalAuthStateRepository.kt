package io.lanvira.auth.internal

import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.InternalAuthSessionTokens
import io.lanvira.di.KmpAppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import me.tatarka.inject.annotations.Inject

/**
 * The current session state, kept in memory and in the session store: an Authenticated state is
 * saved, Unauthenticated clears what was saved.
 */
public interface InternalAuthStateRepository {
    val internalAuthState: StateFlow<InternalAuthState>
    val currentAuthState: InternalAuthState

    suspend fun updateInternalAuthState(internalAuthState: InternalAuthState)

    /**
     * The tokens saved by the last Authenticated state, also from an earlier run; null when none.
     */
    suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens?
}

@KmpAppScope
@Inject
public class RealInternalAuthStateRepository(
    private val dataStore: AuthSessionDataStore,
) : InternalAuthStateRepository {
    private val state = MutableStateFlow<InternalAuthState>(InternalAuthState.NotReady)

    override val internalAuthState: StateFlow<InternalAuthState> = state.asStateFlow()

    override val currentAuthState: InternalAuthState
        get() = state.value

    override suspend fun updateInternalAuthState(internalAuthState: InternalAuthState) {
        when (internalAuthState) {
            is InternalAuthState.Authenticated -> dataStore.saveAuthSession(internalAuthState.session)
            InternalAuthState.Unauthenticated -> dataStore.clearAuthSession()
            else -> Unit
        }
        state.value = internalAuthState
    }

    override suspend fun loadPersistedSessionTokens(): InternalAuthSessionTokens? = dataStore.internalAuthSessionTokens.first()
}
