package io.lanvira.wallet.nativesigner

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import io.ktor.resources.Resource
import io.lanvira.di.PreferencesDataStores
import io.lanvira.network.ApiResult
import kotlinx.serialization.Serializable
import me.tatarka.inject.annotations.Inject

/**
 * The key that signs the user's Wallet API requests, and until when (epoch ms) the service
 * accepts it.
 */
public data class UserSignerKey(val privateKeyBase64: String, val expiresAtMs: Long)

/**
 * Hands out the user's signer key: the stored one while it is valid, else a new one from
 * wallets/authenticate.
 */
public interface UserSignerRepository {
    suspend fun getUserSigner(authToken: String, mfaToken: String?): Result<UserSignerKey>

    suspend fun clearUserSigner()
}

public interface UserSignerKeyStore {
    suspend fun save(key: UserSignerKey)

    suspend fun load(): UserSignerKey?

    suspend fun clear()
}

/**
 * Opens the preferences file that holds the signer key (shared, see PreferencesDataStores).
 */
public class UserSignerKeyDataStoreHolder(context: Context) {
    val dataStore: DataStore<Preferences> = PreferencesDataStores.get(context, "lanvira_user_signer_key")
}

/**
 * One HPKE exchange: the public key sent to the service, and the opening of what it sealed to it.
 */
public interface HpkeDecryptionSession {
    val publicKeyBase64: String

    fun decrypt(ciphertextBase64: String, encapsulatedKeyBase64: String): String
}

public interface HpkeDecryptor {
    fun createSession(): HpkeDecryptionSession
}

@Inject
public class RealHpkeDecryptor : HpkeDecryptor {
    override fun createSession(): HpkeDecryptionSession = RealHpkeDecryptionSession()
}

public interface WalletAuthenticateApi {
    suspend fun authenticate(authToken: String, recipientPublicKeyBase64: String, mfaToken: String?): ApiResult<WalletAuthenticateResponse>
}

@Serializable
@Resource("wallets/authenticate")
public object WalletAuthenticateResource

@Serializable
public data class WalletAuthenticateRequest(
    val authToken: String,
    val encryptionType: String,
    val recipientPublicKeyBase64: String,
)

@Serializable
public data class WalletAuthenticateResponse(
    val encryptedAuthorizationKey: EncryptedAuthorizationKey,
    val expiresAt: Long,
) {
    @Serializable
    public data class EncryptedAuthorizationKey(val ciphertext: String, val encapsulatedKey: String)
}
