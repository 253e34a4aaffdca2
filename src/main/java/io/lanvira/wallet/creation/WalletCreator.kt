/*
 * Defines wallet creation for both chains: a first wallet, which may be told about the other
 * chain's existing wallet, and additional wallets derived from known entropy at a given HD index.
 * A factory picks the implementation that fits the app's embedded-wallet configuration.
 */
package io.lanvira.wallet.creation

import io.lanvira.appconfig.EmbeddedWalletConfig
import io.lanvira.wallet.EmbeddedWalletDetails

/**
 * Creates embedded wallets; each call gives the new wallet's address.
 */
public interface WalletCreator {
    /**
     * The address argument names the user's wallet on the other chain, or is null when there is
     * none.
     */
    suspend fun createEthereumWallet(accessToken: String, existingSolanaWalletAddress: String?): Result<String>

    suspend fun createSolanaWallet(accessToken: String, existingEthereumWalletAddress: String?): Result<String>

    /**
     * hdWalletIndex and entropyWalletDetails say which entropy the new wallet derives from and at
     * which index.
     */
    suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>

    suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String>
}

/**
 * The creator for the app's embedded-wallet configuration.
 */
public fun interface WalletCreatorFactory {
    /**
     * Called with the app's embedded-wallet configuration to obtain the matching creator.
     */
    fun create(embeddedWalletConfig: EmbeddedWalletConfig): WalletCreator
}
