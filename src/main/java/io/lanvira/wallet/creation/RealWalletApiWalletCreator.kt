/*
 * Creates wallets for the TEE stack through the Wallet API. All four WalletCreator calls end up in
 * create, which posts the chain's lowercase name with the access token and returns only the new
 * wallet's address. Arguments the interface adds for on-device creation, such as other-chain
 * addresses, HD index and entropy, go unused here.
 */
package io.lanvira.wallet.creation

import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.ChainType
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.walletApi.crud.WalletApiCreateRequest
import me.tatarka.inject.annotations.Inject

/**
 * Creates wallets whose key the service keeps (the TEE stack) through the Wallet API's POST
 * wallets; each gives the new wallet's address, as the embedded-wallet page's creator does.
 */
@Inject
internal class RealWalletApiWalletCreator(
    private val walletApi: WalletApiRepository,
    private val lanviraLogger: LanviraLogger,
) : WalletCreator {
    /**
     * A failed request is passed on unchanged; only a success is mapped to its address and logged,
     * for example "ethereum" giving "Newly created ethereum wallet address: <address>".
     */
    private suspend fun create(chainType: ChainType, accessToken: String): Result<String> =
        walletApi.createWallet(WalletApiCreateRequest(chainType.getChainTypeName()), accessToken)
            .map { it.address }
            .onSuccess { lanviraLogger.debug("Newly created ${chainType.getChainTypeName()} wallet address: $it") }

    /**
     * existingSolanaWalletAddress is not sent, so the Ethereum wallet is created on its own.
     */
    override suspend fun createEthereumWallet(accessToken: String, existingSolanaWalletAddress: String?) = create(ChainType.Ethereum, accessToken)

    override suspend fun createSolanaWallet(accessToken: String, existingEthereumWalletAddress: String?) = create(ChainType.Solana, accessToken)

    /**
     * hdWalletIndex and entropyWalletDetails are not sent, so this call builds the same request as
     * createEthereumWallet.
     */
    override suspend fun createAdditionalEthereumWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ) = create(ChainType.Ethereum, accessToken)

    override suspend fun createAdditionalSolanaWallet(
        accessToken: String,
        hdWalletIndex: Int,
        entropyWalletDetails: EmbeddedWalletDetails.EntropyWalletDetails,
    ) = create(ChainType.Solana, accessToken)
}
