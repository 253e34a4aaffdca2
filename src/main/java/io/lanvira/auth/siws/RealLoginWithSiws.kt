/*
 * Implements sign-in with a Solana wallet (SIWS) for LoginWithSiws. It builds the text a wallet
 * signs and passes the signed result to InternalAuthManager for login, linking, unlinking or
 * account transfer. generateMessage gets a nonce from AuthRepository and formats the message. The
 * caller signs that message, then passes the message, signature and params to login, link or
 * transferAccount, and each wraps them in SiwsLoginParams. The class keeps no state between calls,
 * so the caller must carry the message from generateMessage to the later call.
 */
package io.lanvira.auth.siws

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.siwe.WalletLoginMetadata
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult

import kotlinx.datetime.Clock

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiws(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSiws {
    override suspend fun generateMessage(params: SiwsMessageParams): Result<String> {
        // Only the wallet address goes to the repository; the domain and URI come from params
        // locally. map runs only on success, so a failed response stays a failure and no message
        // is built.
        return authRepository.generateSiwsMessage(params.walletAddress).toResult().map { response ->
            createSiwsMessage(params, response)
        }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // When metadata is null, walletClientType and connectorType are null in the built params.
        val loginParams = createSiwsLoginParams(message, signature, params, metadata)
        return internalAuthManager.login(
            loginType = LoginType.Siws(params = loginParams),
        )
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // The params are built and linkAccount is called inside the block given to
        // ensureAuthenticated, and that call's Result is returned unchanged.
        return internalAuthManager.ensureAuthenticated {
            val linkParams = createSiwsLoginParams(message, signature, params, metadata)
            internalAuthManager.linkAccount(
                linkType = LinkType.Siws(params = linkParams),
            )
        }
    }

    /**
     * Unlinking needs only the address, with no message or signature.
     */
    override suspend fun unlink(address: String): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated {
            internalAuthManager.unlink(
                accountType = UnlinkAccountType.Siws(address = address),
            )
        }
    }

    override suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // Unlike link and unlink, transfer does not go through ensureAuthenticated. The nonce
        // travels next to the params, not inside them.
        val transferParams = createSiwsLoginParams(message, signature, params, metadata)
        val result =
            internalAuthManager.transferAccount(
                transferType =
                    TransferType.Siws(
                        params = transferParams,
                        nonce = nonce,
                    ),
            )

        // Logging here is only a side effect: the same Result is returned either way. A failure
        // whose exception has a null message logs the text "null".
        result
            .onSuccess {
                lanviraLogger.internal(message = "SIWS transfer: Succeeded")
            }
            .onFailure { exception ->
                lanviraLogger.error(message = "SIWS transfer: Failed - ${exception.message}")
            }

        return result
    }

    /**
     * Create SIWS message for signing.
     */
    private fun createSiwsMessage(
        params: SiwsMessageParams,
        response: InternalSiwsMessage,
    ): String {
        // Issued At is the time of generation, as an ISO-8601 UTC instant. Version and Chain ID
        // are fixed whatever params hold. trimIndent removes the shared leading indentation, so
        // each message line starts at column zero, and the blank lines are kept.
        val issuedAt =
            Clock.System
                .now()
                .toString()

        // Build SIWS message
        return """
            ${params.appDomain} wants you to sign in with your Solana account:
            ${params.walletAddress}

            You are proving you own ${params.walletAddress}.

            URI: ${params.appUri}
            Version: 1
            Chain ID: mainnet
            Nonce: ${response.nonce}
            Issued At: $issuedAt
            Resources:
            - https://app-sdk.example
            """.trimIndent()
    }

    /**
     * Create SiwsLoginParams for internal use.
     */
    private fun createSiwsLoginParams(
        message: String,
        signature: String,
        params: SiwsMessageParams,
        metadata: WalletLoginMetadata?,
    ): SiwsLoginParams =
        SiwsLoginParams(
            message = message,
            signature = signature,
            walletAddress = params.walletAddress,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
}
