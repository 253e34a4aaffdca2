/*
 * Holds the serializable bodies the wallet code sends to the embedded-wallet page. It also keeps a
 * flag for whether the page has answered its ready ping and the bridge object that passes the
 * page's JSON replies to a callback. Extension functions turn a thrown error into the page call's
 * error reply and turn wallet details into the DelegatedWallet shape used when wallets are handed
 * over.
 */
package io.lanvira.sdk.webview

import android.webkit.JavascriptInterface
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.migration.DelegatedWallet
import io.lanvira.wallet.rpc.WalletRpcRequestBody
import io.lanvira.wallet.webview.IFrameResponse
import kotlinx.serialization.Serializable

// The data of the requests RealWebViewHandler sends to the embedded-wallet page.

@Serializable
internal data class CreateEthereumWalletRequestData(val accessToken: String, val solanaAddress: String?)

/**
 * ethereumAddress carries an existing Ethereum wallet's address and is null when there is none,
 * mirroring solanaAddress above.
 */
@Serializable
internal data class CreateSolanaWalletRequestData(val accessToken: String, val ethereumAddress: String?)

/**
 * The entropy pair and hdWalletIndex pick which derived wallet the page makes from the existing
 * entropy.
 */
@Serializable
internal data class CreateAdditionalWalletRequestData(
    val accessToken: String,
    val chainType: String,
    val entropyId: String,
    val entropyIdVerifier: String,
    val hdWalletIndex: Int,
)

@Serializable
internal data class ConnectWalletRequestData(val accessToken: String, val embeddedWalletDetails: EmbeddedWalletDetails)

@Serializable
internal data class RecoverWalletRequestData(val accessToken: String, val entropyId: String, val entropyIdVerifier: String)

@Serializable
internal data class RpcRequestData(
    val accessToken: String,
    val embeddedWalletDetails: EmbeddedWalletDetails,
    val request: WalletRpcRequestBody,
)

/**
 * Whether the page has answered the ready ping.
 */
internal class WebViewState {
    @Volatile
    private var ready = false

    fun isReady(): Boolean = ready

    fun setReady(isReady: Boolean) {
        ready = isReady
    }
}

/**
 * The page's way back: it calls window.AndroidProxy.postMessage(json) with each reply.
 */
internal class LanviraJavascriptInterface(private val onMessage: (String) -> Unit) {
    /**
     * Without this annotation the WebView does not expose the method to the page's JavaScript.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        // Runs on the WebView's bridge thread rather than the main thread, so onMessage must not
        // assume it is on the main thread.
        onMessage(message)
    }
}

/**
 * A failed MFA prompt as the page call's reply.
 */
internal fun <R> Throwable.toIFrameResponse(): IFrameResponse<R> = IFrameResponse.Error("mfa_prompt_error", message ?: toString())

/**
 * The root wallet carries its entropyId and verifier, so the enclave can derive the other wallets
 * from it.
 */
internal fun EmbeddedWalletDetails.toRootWalletForDelegation(): DelegatedWallet =
    DelegatedWallet(address, chainType.getChainTypeName(), hdWalletIndex, entropyWalletDetails.entropyId, entropyWalletDetails.entropyIdVerifier)

/**
 * A derived wallet leaves the entropy fields at their null defaults, and only address, chain and
 * index are sent.
 */
internal fun EmbeddedWalletDetails.toDelegatedWallet(): DelegatedWallet = DelegatedWallet(address, chainType.getChainTypeName(), hdWalletIndex)
