/*
 * Declares the signed-in user as the app sees it: its id, public linked accounts and MFA methods,
 * and its embedded wallets. Suspend calls refresh the user, return a token, sign wallet API
 * payloads or create wallets, and each reports failure through Result.
 */
package io.lanvira.auth

import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.KSerializer

/**
 * The signed-in user (RealLanviraUser): read live from the current session.
 */
public interface LanviraUser {
    val id: String
    val linkedAccounts: List<LinkedAccount>
    val mfaMethods: List<MfaMethod>
    val identityToken: String?
    val mfa: LanviraUserMfa
    val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
    val embeddedSolanaWallets: List<EmbeddedSolanaWallet>

    suspend fun refresh(): Result<Unit>

    suspend fun getAccessToken(): Result<String>

    suspend fun migrateWalletsIfNeeded(): Result<Unit>

    /**
     * This overload takes the serializer for its payload type; the ByteArray overload signs bytes
     * that are already encoded.
     */
    suspend fun <T> generateAuthorizationSignature(
        payload: WalletApiPayload<T>,
        serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String>

    suspend fun generateAuthorizationSignature(payload: ByteArray): Result<String>

    suspend fun createEthereumWallet(allowAdditional: Boolean): Result<EmbeddedEthereumWallet>

    suspend fun createSolanaWallet(allowAdditional: Boolean): Result<EmbeddedSolanaWallet>
}
