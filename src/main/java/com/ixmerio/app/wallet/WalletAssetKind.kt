/*
 * Classifies a wallet asset as either native or token.
 */
package com.ixmerio.app.wallet

enum class WalletAssetKind {
    NATIVE,
    TOKEN,
}
