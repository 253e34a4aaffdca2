/*
 * Network identifiers used by WalletNetwork; a single constant is defined.
 */
package com.ixmerio.app.wallet

enum class WalletNetworkId {
    SOLANA_MAINNET,
}
