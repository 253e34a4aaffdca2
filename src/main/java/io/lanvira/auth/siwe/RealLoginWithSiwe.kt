/*
 * Runs the Sign-In with Ethereum flows: it builds the text a wallet signs, then passes the signed
 * text to the internal auth manager to log in, link, unlink or transfer an account. First,
 * generateMessage gets a nonce from the auth repository and formats the message. The caller has
 * the wallet sign it and passes message, signature and the same params to login, link or
 * transferAccount, each of which packs them into SiweLoginParams through createSiweParams. Link
 * and unlink run inside ensureAuthenticated. The generateSiweMessage, loginWithSiwe, linkWithSiwe
 * and unlinkWallet overrides only forward to generateMessage, login, link and unlink.
 */
package io.lanvira.auth.siwe

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.datetime.Clock
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithSiwe(
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithSiwe {

    override suspend fun generateMessage(params: SiweMessageParams): Result<String> {
        // map runs only when toResult yields success, so a failed nonce request returns that
        // failure and no message is built. The text gets an Issued At stamp from the system clock,
        // so two calls with the same params and nonce still give different text.
        return authRepository.generateSiweMessage(params.walletAddress).toResult().map { nonce ->
            createSiweMessage(params, nonce)
        }
    }

    override suspend fun login(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // A null metadata gives null walletClientType and connectorType in the params; login still
        // goes ahead.
        val siweParams = createSiweParams(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata,
        )

        val loginType = LoginType.Siwe(siweParams)

        return internalAuthManager.login(loginType)
    }

    override suspend fun link(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        // The params are built inside the block, so nothing is assembled or linked unless
        // ensureAuthenticated runs the block.
        return internalAuthManager.ensureAuthenticated {
            val siweParams = createSiweParams(
                message = message,
                signature = signature,
                params = params,
                metadata = metadata,
            )

            val linkType = LinkType.Siwe(siweParams)
            internalAuthManager.linkAccount(linkType)
        }
    }

    /**
     * Unlinking sends only the address, with no message or signature.
     */
    override suspend fun unlink(address: String): Result<LanviraUser> {
        return internalAuthManager.ensureAuthenticated {
            val unlinkType = UnlinkAccountType.Siwe(address)
            internalAuthManager.unlink(unlinkType)
        }
    }

    override suspend fun transferAccount(
        nonce: String,
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): Result<LanviraUser> {
        val siweAuthenticateParams = createSiweParams(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata,
        )
        // The nonce passed to this method travels next to the signed params in TransferType.Siwe.
        // onSuccess and onFailure only log, and the chain returns the same Result from
        // transferAccount unchanged.
        return internalAuthManager
            .transferAccount(TransferType.Siwe(siweAuthenticateParams, nonce))
            .onSuccess {
                lanviraLogger.internal("SIWE transfer: Succeeded")
            }
            .onFailure {
                lanviraLogger.error("SIWE transfer: Failed - ${it.message}")
            }
    }

    override suspend fun generateSiweMessage(params: SiweMessageParams): Result<String> {
        return generateMessage(params)
    }

    override suspend fun loginWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        return login(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata,
        )
    }

    override suspend fun linkWithSiwe(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?
    ): Result<LanviraUser> {
        return link(
            message = message,
            signature = signature,
            params = params,
            metadata = metadata,
        )
    }

    override suspend fun unlinkWallet(address: String): Result<LanviraUser> {
        return unlink(address)
    }

    // Helper functions
    private fun createSiweMessage(
        params: SiweMessageParams,
        nonce: InternalSiweMessage,
    ) = """
        ${params.appDomain} wants you to sign in with your Ethereum account:
        ${params.walletAddress}

        ${Constants.SIWE_MESSAGE_STATEMENT}

        URI: ${params.appUri}
        Version: 1
        Chain ID: ${params.chainId}
        Nonce: ${nonce.nonce}
        Issued At: ${Clock.System.now()}
        Resources:
        - https://wallet-login.example
        """.trimIndent()

    /**
     * chainId and walletAddress are copied from params, not read back out of the signed message
     * text. The two are sent side by side, so params should be the ones used to generate that
     * message.
     */
    private fun createSiweParams(
        message: String,
        signature: String,
        params: SiweMessageParams,
        metadata: WalletLoginMetadata?,
    ): SiweLoginParams {
        return SiweLoginParams(
            message = message,
            signature = signature,
            chainId = params.chainId,
            walletAddress = params.walletAddress,
            walletClientType = metadata?.walletClientType,
            connectorType = metadata?.connectorType,
        )
    }

    private object Constants {
        /**
         * The message template puts this text between the wallet address line and the URI line.
         */
        const val SIWE_MESSAGE_STATEMENT = "By signing, you are proving you own this wallet and logging in. This does not initiate a transaction or cost any fees."
    }
}
