package io.lanvira.auth.siwe

import io.lanvira.auth.LanviraUser

/**
 * Sign-In with Ethereum: the SDK builds the message (with the service's nonce), the app has the
 * wallet sign it, and the signature signs the user in, links or transfers the wallet.
 */
public interface LoginWithSiwe {
    suspend fun generateMessage(params: SiweMessageParams): Result<String>

    suspend fun login(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    suspend fun link(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    suspend fun unlink(address: String): Result<LanviraUser>

    suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata? = null,
    ): Result<LanviraUser>

    @Deprecated("Use generateMessage", ReplaceWith("generateMessage(params)"))
    suspend fun generateSiweMessage(params: SiweMessageParams): Result<String>

    @Deprecated("Use login", ReplaceWith("login(message, signature, params, metadata)"))
    suspend fun loginWithSiwe(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    @Deprecated("Use link", ReplaceWith("link(message, signature, params, metadata)"))
    suspend fun linkWithSiwe(message: String, signature: String, params: SiweMessageParams, metadata: WalletLoginMetadata? = null): Result<LanviraUser>

    @Deprecated("Use unlink", ReplaceWith("unlink(address)"))
    suspend fun unlinkWallet(address: String): Result<LanviraUser>
}
