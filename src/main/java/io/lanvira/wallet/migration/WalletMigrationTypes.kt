package io.lanvira.wallet.migration

import kotlinx.serialization.Serializable

/**
 * Moves the user's on-device wallets to the service's secure enclave when the app uses it.
 */
public interface WalletMigration {
    suspend fun migrateIfNeeded(): WalletMigrationResult
}

public sealed class WalletMigrationResult {
    public data object Success : WalletMigrationResult()

    public data object NotRequired : WalletMigrationResult()

    public data class PartialFailure(val error: Throwable) : WalletMigrationResult()

    public data class Failure(val error: Throwable) : WalletMigrationResult()
}

/**
 * A wallet handed to the enclave: its address and chain, and for the root wallet the entropy its
 * derived wallets come from.
 */
@Serializable
public data class DelegatedWallet(
    val address: String,
    val chainType: String,
    val walletIndex: Int,
    val entropyId: String? = null,
    val entropyIdVerifier: String? = null,
)

@Serializable
public data class DelegateWalletsRequestData(
    val accessToken: String,
    val rootWallet: DelegatedWallet,
    val delegatedWallets: List<DelegatedWallet>,
)
