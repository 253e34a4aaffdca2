package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * Response data from recovering a wallet.
 *
 * @property entropyId The recovered entropy ID
 */
@Serializable
data class RecoverWalletResponseData(
    val entropyId: String,
)
