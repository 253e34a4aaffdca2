/*
 * Declares the contract between the wallet code and the embedded-wallet web page, plus the JSON
 * shapes of the messages they exchange. Each handler call sends one event and returns an
 * IFrameResponse: Success with the reply class for that event, or Error with the page's error type
 * and text. The event enum's serial names are the wire names of the events. UserSigner,
 * WebViewWalletConnector and EmbeddedWalletState cover signing, keeping a wallet connected and
 * whether an address is connected.
 */
package io.lanvira.wallet.webview

import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The embedded-wallet page (RealWebViewHandler): each call is one request event to the page and
 * its reply.
 */
public interface WebViewHandler {
    /**
     * This check is synchronous, unlike the other calls, so it can be made outside a coroutine.
     */
    fun isWebViewInitialized(): Boolean

    suspend fun ensureWebViewLoaded()

    /**
     * The two create calls mirror each other: each takes the other chain's existing address, which
     * may be null.
     */
    suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse>

    /**
     * Unlike the first-wallet calls, this one names the source entropy, its verifier and an HD
     * index, and returns only the new address.
     */
    suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse>

    suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse>

    /**
     * The connect reply carries only the entropyId.
     */
    suspend fun connectWallet(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse>

    suspend fun recoverWallet(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse>

    /**
     * Ethereum rpc returns IFrameResponse with a String payload, while the Solana calls below
     * return Result, so callers handle two error styles.
     */
    suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>>

    suspend fun solanaSignMessageRpc(accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails, message: ByteArray): Result<SolanaSignMessageResponse>

    suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse>

    /**
     * Takes raw message bytes; the signature in the reply is bytes too.
     */
    suspend fun signWithUserSigner(accessToken: String, message: ByteArray): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse>

    suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse>

    suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse>

    suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse>
}

/**
 * The page's reply: Success with the decoded answer, or Error with the page's error type and text.
 */
public sealed class IFrameResponse<T> {
    public data class Success<T>(val value: T) : IFrameResponse<T>()

    /**
     * Error holds no T. It keeps the type parameter only so it can share IFrameResponse<T> with
     * Success.
     */
    public data class Error<T>(val type: String, val message: String) : IFrameResponse<T>()
}

/**
 * The page's events (the "event" of a request).
 */
@Serializable
public enum class LanviraEventType {
    /**
     * Each SerialName is the wire string of the event. Renaming a constant leaves the JSON
     * unchanged; editing a SerialName changes it.
     */
    @SerialName("ready") Ready,
    @SerialName("create_ethereum_wallet") CreateEthereumWallet,
    @SerialName("create_solana_wallet") CreateSolanaWallet,
    @SerialName("create_additional_wallet") CreateAdditional,
    @SerialName("connect_wallet") Connect,
    @SerialName("recover_wallet") Recover,
    @SerialName("rpc") Rpc,
    @SerialName("user_signer_sign") UserSign,
    @SerialName("set_mfa_token") SetMfaToken,
    @SerialName("clear_mfa") ClearMfa,
    @SerialName("delegate_wallets") DelegateWallets,
}

/**
 * The page's failure message; its id may be absent.
 */
@Serializable
public data class LanviraIFrameErrorResponse(val id: String? = null, val error: Error) {
    @Serializable
    public data class Error(val type: String, val message: String)
}

/**
 * The page's successful replies, one class per event.
 */
public sealed class LanviraIFrameSuccessResponse {
    /**
     * Every reply class has an id defaulting to null, so a reply without one still decodes.
     */
    @Serializable
    public data class IFrameReadyResponse(val id: String? = null) : LanviraIFrameSuccessResponse()

    @Serializable
    public data class CreateEthereumWalletResponse(val id: String? = null, val data: Data) : LanviraIFrameSuccessResponse() {
        @Serializable
        public data class Data(val address: String)
    }

    @Serializable
    public data class CreateSolanaWalletResponse(val id: String? = null, val data: Data) : LanviraIFrameSuccessResponse() {
        @Serializable
        public data class Data(val publicKey: String)
    }

    @Serializable
    public data class CreateAdditionalWalletResponse(val id: String? = null, val data: Data) : LanviraIFrameSuccessResponse() {
        @Serializable
        public data class Data(val address: String)
    }

    @Serializable
    public data class ConnectWalletResponse(val id: String? = null, val data: Data) : LanviraIFrameSuccessResponse() {
        @Serializable
        public data class Data(val entropyId: String)
    }

    /**
     * This is the only reply whose data is optional (null by default).
     */
    @Serializable
    public data class RecoverWalletResponse(val id: String? = null, val data: RecoverWalletResponseData? = null) : LanviraIFrameSuccessResponse()

    /**
     * Generic over the rpc result; ethereumRpc uses String. The result is nested as
     * data.response.data, e.g. {"data":{"response":{"method":"personal_sign","data":"0x..."}}}.
     */
    @Serializable
    public data class WalletRpcResponse<T>(val id: String? = null, val data: Data<T>) : LanviraIFrameSuccessResponse() {
        @Serializable
        public data class Data<T>(val response: Response<T>)

        @Serializable
        public data class Response<T>(val method: String, val data: T)
    }

    @Serializable
    public data class UserSignerSignResponse(val id: String? = null, val data: Data) : LanviraIFrameSuccessResponse() {
        /**
         * A ByteArray property makes the generated equals compare by reference, so two replies
         * with equal bytes are not equal.
         */
        @Serializable
        public data class Data(val signature: ByteArray)
    }

    @Serializable
    public data class SetMfaTokenResponse(val id: String? = null) : LanviraIFrameSuccessResponse()

    @Serializable
    public data class ClearMfaResponse(val id: String? = null) : LanviraIFrameSuccessResponse()

    @Serializable
    public data class DelegateWalletsResponse(val id: String? = null) : LanviraIFrameSuccessResponse()
}

@Serializable
public data class MfaSetTokenRequestData(val accessToken: String, val mfaToken: String)

@Serializable
public data class ClearMfaRequestData(val userId: String)

/**
 * kotlinx encodes the ByteArray as a JSON array of numbers.
 */
@Serializable
public data class UserSignerSignRequestData(val accessToken: String, val messageBytes: ByteArray)

@Serializable
public data class SolanaSignMessageResponseData(val signature: String)

@Serializable
public data class SolanaSignTransactionResponseData(val signedTransaction: String)

/**
 * Signs the user's Wallet API requests (NativeUserSigner).
 */
public interface UserSigner {
    /**
     * Returns a Result instead of throwing, so a failed signature is a value the caller must
     * check.
     */
    suspend fun signature(message: ByteArray): Result<String>
}

/**
 * Keeps the user's primary embedded wallet connected in the page.
 */
public interface WebViewWalletConnector {
    suspend fun requiresConnection(): Boolean

    suspend fun awaitImportedWalletConnect(wallet: InternalLinkedAccount.EmbeddedWalletAccount): Result<AuthenticatedAndConnectedState>

    suspend fun awaitPrimaryEmbeddedWalletConnected(): Result<AuthenticatedAndConnectedState>

    /**
     * This call doesn't suspend, so it can't hand back the outcome; the await methods suspend for
     * a result.
     */
    fun connectPrimaryEmbeddedWalletInBackgroundIfNeeded()
}

/**
 * Holds the token to authenticate with and the entropy the page connected.
 */
public data class AuthenticatedAndConnectedState(val accessToken: String, val connectedEntropyId: String)

/**
 * Disconnected is a data object: a single instance with a readable toString.
 */
public sealed class EmbeddedWalletState {
    public data object Disconnected : EmbeddedWalletState()

    public data class Connected(val address: String) : EmbeddedWalletState()
}
