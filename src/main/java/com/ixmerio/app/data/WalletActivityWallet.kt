package com.ixmerio.app.data

import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.auth.WalletChain

/**
 * A wallet whose activity is asked for: its chain and address.
 */
data class WalletActivityWallet(
    val chain: WalletChain,
    val address: String,
)

/** The user's wallets as the activity feed takes them, each address once, in the given order. */
fun activityWallets(wallets: List<UserWallet>): List<WalletActivityWallet> =
    wallets.map { WalletActivityWallet(it.chain, it.address) }.distinct()
