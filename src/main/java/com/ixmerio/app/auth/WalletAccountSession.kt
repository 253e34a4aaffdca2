/*
 * Session contract with an id, its wallets, and suspend calls to create a chain wallet or refresh.
 */
package com.ixmerio.app.auth

interface WalletAccountSession {
    val id: String
    val wallets: List<UserWallet>

    suspend fun create(chain: WalletChain): UserWallet

    suspend fun refresh()
}
