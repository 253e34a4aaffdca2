/*
 * Adapts a LanviraUser to WalletAccountSession: the wallet list is rebuilt from the user on every
 * read, and refresh and create throw when the SDK call fails.
 */
package com.ixmerio.app.auth

import io.lanvira.auth.LanviraUser

/**
 * Binds Eleven's wallet abstraction to a Lanvira user.
 */
internal class LanviraWalletAccount(private val user: LanviraUser) : WalletAccountSession {
    override val id: String = user.id

    override val wallets: List<UserWallet>
        get() = user.publicWallets()

    override suspend fun refresh() {
        user.refresh().getOrThrow()
    }

    override suspend fun create(chain: WalletChain): UserWallet {
        val wallet = when (chain) {
            WalletChain.SOLANA -> user.createSolanaWallet(allowAdditional = false)
        }.getOrThrow()
        // A wallet with no id gets an empty walletId.
        return UserWallet(chain = chain, address = wallet.address, walletId = wallet.id ?: "")
    }
}
