/*
 * Creates embedded Ethereum and Solana wallets by sending requests through a webview handler and
 * turning each reply into a Result holding the new address. Every method first asks the connector
 * whether the primary embedded wallet needs a connection and, if so, suspends until it connects,
 * returning that failure unchanged. Only then is the handler called: a success reply is cast to
 * the type expected for that request and its address read, while an error reply is logged and
 * wrapped in EmbeddedWalletException. Additional wallets for both chains share one handler call,
 * told apart by chain name.
 */
package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Inject

/**
 * The injection framework builds this class, and the three collaborators it supplies are shared by
 * all four creation methods.
 */
@Inject
internal class RealWebViewWalletCreator(
    private val webViewHandler: WebViewHandler,
    private val lanviraLogger: LanviraLogger,
    private val webViewWalletConnector: WebViewWalletConnector,
) : WalletCreator {

    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): Result<String> {
        // Wait for webview to be ready before we attempt to create the ethereum wallet
        if (webViewWalletConnector.requiresConnection()) {
            // The return inside onFailure leaves createEthereumWallet with the connector's
            // failure, so the handler is never called when connecting fails. On success the value
            // is ignored and execution falls through.
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().onFailure { return Result.failure(it) }
        }
        // existingSolanaWalletAddress is forwarded as given, null included, so the handler decides
        // how to treat it.
        return when (val createWalletResponse = webViewHandler.createEthereumWallet(accessToken, existingSolanaWalletAddress)) {
            is IFrameResponse.Success -> {
                // The cast assumes a Success for this request always carries a
                // CreateEthereumWalletResponse. Any other subtype throws ClassCastException here
                // instead of producing a failed Result.
                val newWalletAddress = (createWalletResponse.value as LanviraIFrameSuccessResponse.CreateEthereumWalletResponse).data.address
                lanviraLogger.debug("Newly created Ethereum wallet address: $newWalletAddress")
                Result.success(newWalletAddress)
            }
            is IFrameResponse.Error -> {
                val errorMessage = createWalletResponse.message
                lanviraLogger.error("Error creating Ethereum wallet: $errorMessage")
                // Handler errors reach callers as a failed Result rather than a thrown exception,
                // keeping the same shape as the connection failure above.
                Result.failure(EmbeddedWalletException(errorMessage))
            }
        }
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): Result<String> {
        // Wait for webview to be ready before we attempt to create the solana wallet
        if (webViewWalletConnector.requiresConnection()) {
            // The Solana path is the only one that logs before waiting for the connection.
            lanviraLogger.debug("Primary wallet requires connection before creating wallet. Connecting first.")
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().onFailure { return Result.failure(it) }
        }
        return when (val createWalletResponse = webViewHandler.createSolanaWallet(accessToken, existingEthereumWalletAddress)) {
            is IFrameResponse.Success -> {
                // Solana replies expose publicKey rather than address, and that key is what
                // callers receive as the wallet address.
                val newWalletAddress = (createWalletResponse.value as LanviraIFrameSuccessResponse.CreateSolanaWalletResponse).data.publicKey
                lanviraLogger.debug("Newly created Solana wallet address: $newWalletAddress")
                Result.success(newWalletAddress)
            }
            is IFrameResponse.Error -> {
                val errorMessage = createWalletResponse.message
                lanviraLogger.error("Error creating Solana wallet: $errorMessage")
                Result.failure(EmbeddedWalletException(errorMessage))
            }
        }
    }

    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().onFailure { return Result.failure(it) }
        }
        // The chain name from ChainType.Ethereum tells the shared createAdditionalWallet call
        // which chain to use. The entropy id, its verifier and hdWalletIndex are passed straight
        // from the caller, unchecked.
        return when (
            val createWalletResponse =
                webViewHandler.createAdditionalWallet(
                    accessToken,
                    ChainType.Ethereum.getChainTypeName(),
                    entropyWalletDetails.entropyId,
                    entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex,
                )
        ) {
            is IFrameResponse.Success -> {
                // Additional-wallet replies use the same CreateAdditionalWalletResponse type for
                // both chains, so address is read here and in the Solana variant.
                val newWalletAddress = (createWalletResponse.value as LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse).data.address
                lanviraLogger.debug("Newly created ethereum wallet address: $newWalletAddress")
                Result.success(newWalletAddress)
            }
            is IFrameResponse.Error -> {
                val errorMessage = createWalletResponse.message
                lanviraLogger.error("Error creating additional ethereum wallet: $errorMessage")
                Result.failure(EmbeddedWalletException(errorMessage))
            }
        }
    }

    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ): Result<String> {
        // Wait for the webview to be ready before we attempt to create an additional solana wallet
        if (webViewWalletConnector.requiresConnection()) {
            webViewWalletConnector.awaitPrimaryEmbeddedWalletConnected().onFailure { return Result.failure(it) }
        }
        // This is the same handler call as the Ethereum variant, differing only in the chain name
        // from ChainType.Solana.
        return when (
            val createWalletResponse =
                webViewHandler.createAdditionalWallet(
                    accessToken,
                    ChainType.Solana.getChainTypeName(),
                    entropyWalletDetails.entropyId,
                    entropyWalletDetails.entropyIdVerifier,
                    hdWalletIndex,
                )
        ) {
            is IFrameResponse.Success -> {
                // Unlike createSolanaWallet, which reads publicKey, this reads address because the
                // reply type is the shared additional-wallet one.
                val newWalletAddress = (createWalletResponse.value as LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse).data.address
                lanviraLogger.debug(
                    "Successfully created additional solana wallet with ${entropyWalletDetails.entropyIdVerifier}: $newWalletAddress",
                )
                Result.success(newWalletAddress)
            }
            is IFrameResponse.Error -> {
                lanviraLogger.error("Error creating additional solana wallet: ${createWalletResponse.message}")
                Result.failure(EmbeddedWalletException(createWalletResponse.message))
            }
        }
    }

    companion object {
        /**
         * As a const val it is a compile-time constant, so it can be used as an annotation
         * argument.
         */
        const val diQualifierName = "WebViewWalletCreator"
    }
}
