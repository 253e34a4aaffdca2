/*
 * Lists the wallet asset identifiers the code can refer to.
 */
package com.ixmerio.app.wallet

enum class WalletAssetId {
    SOLANA_SOL,
    SOLANA_USDC,
}
