package io.lanvira.wallet

import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

// A user's embedded wallets as LanviraUser lists them, made from their details.

@Inject
internal class RealEmbeddedEthereumWallet(@Assisted private val details: EmbeddedWalletDetails) : EmbeddedEthereumWallet {
    override val address: String get() = details.address
    override val id: String? get() = details.id

    override fun getLanviraStack(): LanviraStack = details.lanviraStack
}

@Inject
internal class RealEmbeddedSolanaWallet(@Assisted private val details: EmbeddedWalletDetails) : EmbeddedSolanaWallet {
    override val address: String get() = details.address
    override val id: String? get() = details.id

    override fun getLanviraStack(): LanviraStack = details.lanviraStack
}
