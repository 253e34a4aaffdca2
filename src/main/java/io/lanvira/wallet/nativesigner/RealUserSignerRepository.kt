package io.lanvira.wallet.nativesigner

import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import io.lanvira.wallet.UserSignerKeyManager
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

/**
 * Real implementation of [UserSignerRepository] that fetches signer from the API.
 *
 * Implements caching with disk persistence:
 * 1. Check persisted store first
 * 2. If not in store or expired, fetch from /wallets/authenticate
 * 3. Decrypt via HPKE and save to disk
 *
 * Implements [UserSignerKeyManager] so it can also be used for cleanup operations.
 */
@Inject
internal class RealUserSignerRepository(
    private val walletAuthenticateApi: WalletAuthenticateApi,
    private val hpkeDecryptor: HpkeDecryptor,
    private val userSignerKeyStore: UserSignerKeyStore,
    private val lanviraLogger: LanviraLogger,
) : UserSignerRepository, UserSignerKeyManager {

    override suspend fun getUserSigner(authToken: String, mfaToken: String?): Result<UserSignerKey> {
        // Check persisted store first
        val persisted = userSignerKeyStore.load()
        // The expired entry is cleared before fetching, so if the fetch fails no expired key stays
        // on disk.
        if (persisted != null) {
            if (isKeyValid(persisted)) {
                lanviraLogger.internal("UserSignerRepository: Using cached signer from store")
                return Result.success(persisted)
            } else {
                // Expired or within buffer; clear and fetch fresh
                userSignerKeyStore.clear()
            }
        }

        // Fetch fresh from API
        return fetchAndSave(authToken, mfaToken)
    }

    override suspend fun clearUserSigner() {
        lanviraLogger.internal("UserSignerRepository: Clearing signer")
        userSignerKeyStore.clear()
    }

    /**
     * Both interface entry points clear the same store.
     */
    override suspend fun clearStoredKey() {
        clearUserSigner()
    }

    // ========== Private Methods ==========

    private fun isKeyValid(key: UserSignerKey): Boolean {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val remainingMs = key.expiresAtMs - nowMs

        // Because of <=, a key with exactly 30 s left is rejected. For example, expiresAtMs = now
        // + 45_000 leaves 45_000 ms and is kept, while now + 30_000 or any past time is refused.
        if (remainingMs <= EXPIRY_BUFFER_MS) {
            lanviraLogger.internal("UserSignerRepository: Signer expired or within buffer (remaining: ${remainingMs / 1000}s)")
            return false
        }

        return true
    }

    private suspend fun fetchAndSave(authToken: String, mfaToken: String?): Result<UserSignerKey> {
        lanviraLogger.internal("UserSignerRepository: Fetching signer from /wallets/authenticate")

        // Each fetch gets a new session. Its public key is sent with the request, and this same
        // session decrypts the reply.
        val session = hpkeDecryptor.createSession()

        val response = walletAuthenticateApi.authenticate(
            authToken,
            session.publicKeyBase64,
            mfaToken,
        ).toResult().getOrElse { error ->
            lanviraLogger.error("UserSignerRepository: /wallets/authenticate failed - ${error.message}")
            // This returns from fetchAndSave, not just from the lambda, so nothing is saved on
            // failure.
            return Result.failure(error)
        }

        // Decrypt the authorization key
        val privateKeyBase64 = try {
            session.decrypt(
                response.encryptedAuthorizationKey.ciphertext,
                response.encryptedAuthorizationKey.encapsulatedKey,
            )
        } catch (e: Exception) {
            lanviraLogger.error("UserSignerRepository: HPKE decryption failed - ${e.message}")
            return Result.failure(e)
        }

        // Construct the user signer key
        val userSigner = UserSignerKey(
            privateKeyBase64 = privateKeyBase64,
            expiresAtMs = response.expiresAt,
        )

        // Save to disk
        userSignerKeyStore.save(userSigner)

        // The time is read again after the network call and the save, so the log shows the time
        // still left. For example, expiresAt = now + 3_600_500 logs 3600s because the division
        // truncates.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val expiresInSecs = (response.expiresAt - nowMs) / 1000
        lanviraLogger.internal("UserSignerRepository: Signer fetched and saved (expires in ${expiresInSecs}s)")
        return Result.success(userSigner)
    }

    private companion object {
        /**
         * Buffer time before expiry to consider the key invalid.
         * Only used for persisted key validity checks (30 seconds).
         */
        private const val EXPIRY_BUFFER_MS = 30_000L
    }
}
