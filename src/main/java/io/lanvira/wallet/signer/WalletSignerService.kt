package io.lanvira.wallet.signer

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.SignerInput

/**
 * Adds and removes the keys, besides the owner's, that may sign for a TEE wallet.
 */
public interface WalletSignerService {
    suspend fun addSigners(wallet: EmbeddedWallet, signers: List<SignerInput>): Result<Unit>

    suspend fun removeSigner(wallet: EmbeddedWallet, signerId: String): Result<Unit>

    suspend fun removeAllSigners(wallet: EmbeddedWallet): Result<Unit>
}
