package io.lanvira.auth

/**
 * Returns the primary Ethereum embedded wallet account, i.e. the first
 * [LinkedAccount.EmbeddedEthereumWalletAccount] whose HD wallet index is `0`, or `null` if no
 * such account is present.
 */
fun List<LinkedAccount>.primaryEmbeddedEthereumWalletAccountOrNull(): LinkedAccount.EmbeddedEthereumWalletAccount? =
    filterIsInstance<LinkedAccount.EmbeddedEthereumWalletAccount>().firstOrNull { it.hdWalletIndex == 0 }

/**
 * Returns the primary Solana embedded wallet account, i.e. the first
 * [LinkedAccount.EmbeddedSolanaWalletAccount] whose HD wallet index is `0`, or `null` if no
 * such account is present.
 */
fun List<LinkedAccount>.primaryEmbeddedSolanaWalletAccountOrNull(): LinkedAccount.EmbeddedSolanaWalletAccount? =
    filterIsInstance<LinkedAccount.EmbeddedSolanaWalletAccount>().firstOrNull { it.hdWalletIndex == 0 }
