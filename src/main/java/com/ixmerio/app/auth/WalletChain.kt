/*
 * Blockchains a wallet can belong to, with SOLANA as the only member.
 */
package com.ixmerio.app.auth

enum class WalletChain { SOLANA }
