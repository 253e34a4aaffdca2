/*
 * Wallet on a chain that rejects a blank address and whitespace or control characters in walletId.
 */
package com.ixmerio.app.auth

data class UserWallet(
    val chain: WalletChain,
    val address: String,
    val walletId: String = "",
) {
    init {
        require(address.isNotBlank())
        require(walletId.none { it.isWhitespace() || Character.isISOControl(it) })
    }
}
