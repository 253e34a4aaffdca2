package io.lanvira.auth.siws

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.siwe.WalletLoginMetadata

/**
 * Sign-In with Solana: the SDK builds the message (with the service's nonce), the app has the
 * wallet sign it, and the signature signs the user in, links or transfers the wallet.
 */
public interface LoginWithSiws {
    suspend fun generateMessage(params: SiwsMessageParams): Result<String>

    suspend fun login(message: String, signature: String, params: SiwsMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    suspend fun link(message: String, signature: String, params: SiwsMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    suspend fun unlink(address: String): Result<LanviraUser>

    suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>
}
