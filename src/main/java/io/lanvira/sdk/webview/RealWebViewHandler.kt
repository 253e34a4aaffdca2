/*
 * Drives an Android WebView that hosts the embedded-wallet web page, and turns wallet, signing and
 * MFA calls into request and reply messages with that page. The WebView is created lazily on the
 * main thread and loads a URL built from the app id, the client id and the analytics id. After
 * each page load it gets a flag script and a background ready check. Every call builds a request
 * with a fresh lowercase UUID; performRequest checks the network and the MFA manager, waits for
 * readiness, then posts the JSON with window.postMessage and suspends on a channel kept for that
 * id. Replies come back through the JavaScript interface, are matched to that channel by their id
 * field, and are decoded into success or error responses.
 */
package io.lanvira.sdk.webview

import android.content.Context
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.lanviraPromptForMfaErrorCodes
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.originUrl
import io.lanvira.network.isConfirmedDisconnected
import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.rpc.EthereumRpcRequestBody
import io.lanvira.wallet.rpc.SolanaSignMessageParams
import io.lanvira.wallet.rpc.SolanaSignMessageRequest
import io.lanvira.wallet.rpc.SolanaSignTransactionParams
import io.lanvira.wallet.rpc.SolanaSignTransactionRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.ClearMfaRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.MfaSetTokenRequestData
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import io.lanvira.wallet.webview.SolanaSignTransactionResponseData
import io.lanvira.wallet.webview.UserSignerSignRequestData
import io.lanvira.wallet.webview.WebViewHandler
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared state is the cached webView, the ready flag in webViewState and the pending-reply map.
 * All three are touched from both the main thread and IO coroutines, which is why webView is
 * volatile and the map is synchronized.
 */
class RealWebViewHandler(
    private val context: Context,
    lanviraEnvironment: LanviraEnvironment,
    private val appId: String,
    private val appClientId: String,
    logLevel: LanviraLogLevel,
    private val networkStateManager: NetworkStateManager
) : WebViewHandler {
    /**
     * Origin used both as the prefix of the page URL and as the target origin passed to
     * window.postMessage.
     */
    private val baseUrl = lanviraEnvironment.originUrl()

    /**
     * SupervisorJob keeps one failed child coroutine (a reply handler, a ready check or the
     * network watcher) from cancelling the others. IO is the default, and WebView calls switch to
     * Main explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Assigned from outside after construction. While the analytics repository is null, the page
     * URL gets an empty caid.
     */
    internal var lazyInternalAuthManager: Lazy<InternalAuthManager>? = null
    internal var lazyClientAnalyticsIdRepository: Lazy<ClientAnalyticsIdRepository>? = null

    /**
     * Read on every request. While it is null, performRequest returns mfa_manager_not_available
     * without contacting the page.
     */
    internal var lazyMfaManager: Lazy<MfaManager>? = null

    /**
     * Holds the ready flag that pingReadyUntilSuccessfulOrTimedOut sets once a Ready ping
     * succeeds. While it is set, awaitReady returns at once.
     */
    private val webViewState = WebViewState()

    /**
     * Written on the main thread by getWebView and read from IO coroutines in ensureWebViewLoaded
     * and isWebViewInitialized, so a write must be visible across threads.
     */
    @Volatile
    private var webView: WebView? = null

    /**
     * Serializes awaitReady so that at most one ping loop runs. Callers queued behind it see the
     * ready flag and return without pinging.
     */
    private val pingReadyMutex = Mutex()

    // Each pending request gets its own channel; the webview's response for that request id is sent into it.
    private val requestToStringResponseChannelMap:
            MutableMap<String, Channel<String>> = Collections.synchronizedMap(mutableMapOf())

    private val internalAppIds: List<String> = listOf("INTERNAL_APP_ID_PLACEHOLDER")

    /**
     * Any level other than NONE turns on both info and error logs; no finer grading of the level
     * happens here.
     */
    private val printLogs: Boolean = logLevel != LanviraLogLevel.NONE
    /**
     * True only when appId equals an entry of internalAppIds. It enables WebView debugging and the
     * (Internal) debug logs.
     */
    private val isInternalAppId = internalAppIds.contains(appId)

    private val json = Json {
        // Avoids including explicit nulls in the json.
        explicitNulls = false
        // Allows us to ignore unknown keys in response payloads.
        ignoreUnknownKeys = true
    }

    /**
     * Runs at construction, so the network watcher starts at once and creates the WebView on the
     * first restored-network signal.
     */
    init {
        // setWebContentsDebuggingEnabled is static, so for internal app ids it applies to every
        // WebView in the app process, not only this one.
        if (isInternalAppId) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        subscribeToNetworkUpdates()
    }

    /**
     * Example: baseUrl B, appId a1, caid c9 and client id k2 give
     * B/apps/a1/embedded-wallets?caid=c9&client_id=k2. The values are appended as they are, with
     * no URL encoding.
     */
    private fun buildWebViewUrl(caid: String): String {
        val urlBuilder = StringBuilder()
            .append(baseUrl)
            .append("/apps/")
            .append(appId)
            .append("/embedded-wallets?caid=$caid")
            .append("&client_id=$appClientId")

        return urlBuilder.toString()
    }

    /**
     * True as soon as the WebView object exists, even before the page has loaded or answered a
     * Ready ping.
     */
    override fun isWebViewInitialized(): Boolean = webView != null

    /**
     * Must run on the main thread because it may construct a WebView; both callers wrap it in a
     * Main dispatcher. It returns the new view before the URL is loaded, because loading first
     * waits on the analytics id in a separate coroutine.
     */
    private fun getWebView(): WebView {
        var wv = webView
        if (wv != null) return wv

        wv = createAndConfigureWebView()
        webView = wv

        // The URL load is launched rather than awaited, so the caller gets the view immediately
        // while the analytics id is read on IO.
        scope.launch {
            loadWebViewUrl(wv)
        }

        return wv
    }

    private suspend fun loadWebViewUrl(webView: WebView) {
        // Falls back to an empty caid when the repository is unset or yields null.
        val caid = lazyClientAnalyticsIdRepository?.value?.loadClientAnalyticsId().orEmpty()
        // loadUrl is a WebView call, so it is switched to the main thread.
        withContext(Dispatchers.Main) { webView.loadUrl(buildWebViewUrl(caid)) }
    }

    /**
     * Does nothing once a WebView exists. When the network is confirmed down it returns without
     * creating one, and subscribeToNetworkUpdates calls it again after the network comes back.
     */
    override suspend fun ensureWebViewLoaded() {
        if (webView != null) return
        if (isConfirmedDisconnected(networkStateManager.current)) {
            printInternalLog("No network, not loading webview until network is restored.")
            return
        }
        // Create + load on the main thread, but don't wait for the JS to load.
        withContext(Dispatchers.Main.immediate) { getWebView() }
    }

    /**
     * collectLatest cancels a still-running ensureWebViewLoaded when a newer restored signal
     * arrives, so only the latest one runs to the end.
     */
    private fun subscribeToNetworkUpdates() {
        scope.launch {
            networkStateManager.observeNetworkRestored().collectLatest {
                ensureWebViewLoaded()
            }
        }
    }

    /**
     * The page talks back only through the JavaScript interface registered here. Every string it
     * passes is handed unchanged to onWebViewMessageReceived.
     */
    private fun createAndConfigureWebView(): WebView {
        val wv = WebView(context)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        // Exposed to page scripts under JS_INTERFACE_NAME; onWebViewMessageReceived moves the
        // handling of each message into scope.
        wv.addJavascriptInterface(LanviraJavascriptInterface { message ->
            onWebViewMessageReceived(message)
        }, JS_INTERFACE_NAME)

        wv.webViewClient = object : WebViewClient() {
            // Runs after every page load, reloads included, so the flag script is injected and a
            // ready check is started each time.
            override fun onPageFinished(view: WebView, url: String) {
                printLog("Page finished loading: $url")
                // Sets window.LANVIRA_NATIVE_ANDROID in the loaded page; the script result is
                // discarded.
                wv.evaluateJavascript(scriptSource, null)

                awaitReadyInBackground()
            }
        }

        return wv
    }

    /**
     * Starts a ready check without waiting on it, so onPageFinished returns at once. The check is
     * skipped when the network is confirmed down, because performRequest would answer every ping
     * with device_not_connected.
     */
    private fun awaitReadyInBackground() {
        printLog("Preemptively checking webview ready state")
        if (isConfirmedDisconnected(networkStateManager.current)) {
            printLog("No network, cancelling webview ready state check.")
            return
        }
        // Launched on IO so the ready ping never blocks the main thread.
        scope.launch { awaitReady() }
    }

    /**
     * Returns success at once if the page is already ready; otherwise it runs the ping loop under
     * pingReadyMutex. ensureWebViewLoaded comes first so that there is a page to ping.
     */
    private suspend fun awaitReady(): Result<Unit> {
        ensureWebViewLoaded()

        return pingReadyMutex.withLock {
            if (webViewState.isReady()) {
                return@withLock Result.success(Unit)
            }

            val result = pingReadyUntilSuccessfulOrTimedOut()

            if (result.isSuccess) {
                printLog("Webview is ready.")
            }
            result.onFailure { e ->
                printLog("Webview ready check failed: ${e.message}")
            }

            result
        }
    }

    /**
     * Pings until one Ready request succeeds, retrying on every Error. With a 150 ms limit per
     * ping and the 15 s default, about 100 pings fit if each one times out. withTimeout throws
     * TimeoutCancellationException, which is a CancellationException, so a timeout ends in the
     * catch below and becomes a failed Result.
     */
    private suspend fun pingReadyUntilSuccessfulOrTimedOut(timeout: Duration = 15.seconds): Result<Unit> {
        return try {
            withTimeout(timeout) {
                while (true) {
                    if (webViewState.isReady()) break
                    val response = pingReady()

                    when (response) {
                        is IFrameResponse.Success -> {
                            webViewState.setReady(true)
                            return@withTimeout Result.success(Unit)
                        }

                        is IFrameResponse.Error -> {
                            // Once the coroutine is cancelled, the loop stops retrying and falls
                            // through to the failure result.
                            if (!isActive) {
                                printInternalLog("Coroutine cancelled -- breaking from ping ready loop.")
                                break
                            }
                            // Continue retrying
                        }
                    }
                }
                Result.failure(EmbeddedWalletException("Unexpected error while pinging ready."))
            }
        } catch (exception: CancellationException) {
            printLog("Ping ready cancelled with exception: ${exception.message}")
            Result.failure(exception)
        }
    }

    /**
     * The short 150 ms limit keeps each attempt cheap while the page is not yet listening.
     * performRequest skips awaitReady for this event.
     */
    private suspend fun pingReady(): IFrameResponse<LanviraIFrameSuccessResponse.IFrameReadyResponse> {
        val requestId =
            UUID.randomUUID().toString().lowercase()
        val pingReadyRequest =
            LanviraIFrameRequest<Unit?>(requestId, LanviraEventType.Ready, null)
        val timeout = 150.milliseconds

        return performRequest(pingReadyRequest, timeout)
    }

    /**
     * The wallet calls share one pattern: a fresh lowercase UUID as the request id, an event type,
     * a data payload and a timeout, all passed to performRequest. Wallet creation uses 60 s.
     */
    override suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val data = CreateEthereumWalletRequestData(accessToken, existingSolanaWalletAddress)
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.CreateEthereumWallet, data)

        val timeout = 60.seconds
        return performRequest(request, timeout)
    }

    /**
     * hdWalletIndex and the entropy id pair are passed through unchanged. The reply type is fixed
     * by the declared return type, through performRequest's reified R.
     */
    override suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val data = CreateAdditionalWalletRequestData(
            accessToken, chainType, entropyId, entropyIdVerifier, hdWalletIndex
        )
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.CreateAdditional, data)

        val timeout = 60.seconds
        return performRequest(request, timeout)
    }

    override suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?
    ): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val data = CreateSolanaWalletRequestData(accessToken, existingEthereumWalletAddress)
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.CreateSolanaWallet, data)

        val timeout = 60.seconds
        return performRequest(request, timeout)
    }

    /**
     * Sends the full embeddedWalletDetails under a 30 s limit, unlike recoverWallet.
     */
    override suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val data = ConnectWalletRequestData(accessToken, embeddedWalletDetails)
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.Connect, data)

        printLog("Attempting to connect to wallet")

        val timeout = 30.seconds
        return performRequest(request, timeout)
    }

    override suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails
    ): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        // Only the entropy id and its verifier are taken from embeddedWalletDetails; nothing else
        // from it is sent.
        val data = RecoverWalletRequestData(
            accessToken,
            embeddedWalletDetails.entropyWalletDetails.entropyId,
            embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier
        )
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.Recover, data)

        printLog("Attempting to recover wallet")

        val timeout = 30.seconds
        return performRequest(request, timeout)
    }

    override suspend fun ethereumRpc(
        accessToken: String, embeddedWalletDetails: EmbeddedWalletDetails, request: EthereumRpcRequest
    ): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        val requestId = UUID.randomUUID().toString().lowercase()
        // Only method and params are copied into the body, and the reply is typed as a
        // WalletRpcResponse of String.
        val message = EthereumRpcRequestBody(
            method = request.method, params = request.params
        )
        val data = RpcRequestData(accessToken, embeddedWalletDetails, message)
        val walletRpcRequest =
            LanviraIFrameRequest(requestId, LanviraEventType.Rpc, data)
        val timeout = 30.seconds

        return performRequest(walletRpcRequest, timeout)
    }

    /**
     * Unlike the other calls, this one turns the IFrameResponse into a Result. Success yields the
     * signature from the nested response data, and any Error becomes an EmbeddedWalletException
     * carrying the error message.
     */
    override suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray
    ): Result<SolanaSignMessageResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val requestBody = SolanaSignMessageRequest(
            params = SolanaSignMessageParams(messageBytes = message)
        )
        val data = RpcRequestData(accessToken, embeddedWalletDetails, requestBody)
        val walletRpcRequest =
            LanviraIFrameRequest(requestId, LanviraEventType.Rpc, data)

        val timeout = 30.seconds
        // The type arguments are given explicitly because the value is matched below rather than
        // returned, so R cannot be taken from the return type.
        val result = performRequest<RpcRequestData, LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>>(
            walletRpcRequest,
            timeout
        )

        return when (result) {
            is IFrameResponse.Success -> Result.success(
                SolanaSignMessageResponse(
                    signature = result.value.data.response.data.signature
                )
            )

            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(result.message))
        }
    }

    /**
     * Mirrors solanaSignMessageRpc: transaction bytes go in and the signed transaction comes out,
     * with the same mapping to Result.
     */
    override suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray
    ): Result<SolanaSignTransactionResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val requestBody = SolanaSignTransactionRequest(
            params = SolanaSignTransactionParams(transactionBytes = transaction)
        )
        val data = RpcRequestData(accessToken, embeddedWalletDetails, requestBody)
        val walletRpcRequest =
            LanviraIFrameRequest(requestId, LanviraEventType.Rpc, data)

        val timeout = 30.seconds
        val result = performRequest<RpcRequestData, LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignTransactionResponseData>>(
            walletRpcRequest, timeout
        )

        return when (result) {
            is IFrameResponse.Success -> Result.success(
                SolanaSignTransactionResponse(
                    signedTransaction = result.value.data.response.data.signedTransaction
                )
            )

            is IFrameResponse.Error -> Result.failure(EmbeddedWalletException(result.message))
        }
    }

    /**
     * Signs raw bytes with only the access token and no wallet details, under a 60 s limit.
     */
    override suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray
    ): IFrameResponse<LanviraIFrameSuccessResponse.UserSignerSignResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val data = UserSignerSignRequestData(
            accessToken = accessToken, messageBytes = message
        )

        val walletRpcRequest =
            LanviraIFrameRequest(requestId, LanviraEventType.UserSign, data)

        val timeout = 60.seconds
        return performRequest(walletRpcRequest, timeout)
    }

    /**
     * Goes through performRequest like any other call, so it also waits for readiness and is
     * wrapped in the MFA handling.
     */
    override suspend fun setMfaToken(data: MfaSetTokenRequestData): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.SetMfaToken, data)

        val timeout = 30.seconds
        return performRequest(request, timeout)
    }

    /**
     * Same path and 30 s limit as setMfaToken, with the ClearMfa event.
     */
    override suspend fun clearMfa(data: ClearMfaRequestData): IFrameResponse<LanviraIFrameSuccessResponse.ClearMfaResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()
        val request =
            LanviraIFrameRequest(requestId, LanviraEventType.ClearMfa, data)

        val timeout = 30.seconds
        return performRequest(request, timeout)
    }

    private suspend fun syncMfaTokenToIframe(mfaToken: String?) {
        try {
            printInternalLog("Attempting to sync MFA token to iFrame")

            val authSession = lazyInternalAuthManager?.value
                ?.authenticatedOrDefault({ session -> session }, { null })

            if (authSession == null) return

            val doesUserHaveMfaMethods = authSession.user.mfaMethods.isNotEmpty()
            val tokenToSync = mfaToken ?: if (doesUserHaveMfaMethods) "stub-mfa-token" else return

            setMfaToken(
                MfaSetTokenRequestData(
                    accessToken = authSession.accessToken, mfaToken = tokenToSync
                )
            )

            printInternalLog("Successfully synced MFA token to iFrame")
        } catch (e: Exception) {
            printErrorLog("Failed to sync MFA token to iframe: ${e.message}")
        }
    }


    /**
     * Root and delegated wallet details are converted by their own mapping functions before
     * sending. map keeps the list order, and an empty list is sent as an empty delegatedWallets
     * array.
     */
    override suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        val requestId = UUID.randomUUID().toString().lowercase()

        val data = DelegateWalletsRequestData(
            accessToken = accessToken,
            rootWallet = rootWalletDetails.toRootWalletForDelegation(),
            delegatedWallets = delegatedWalletsDetails.map { it.toDelegatedWallet() }
        )

        val request = LanviraIFrameRequest(
            id = requestId,
            event = LanviraEventType.DelegateWallets,
            data = data
        )

        val timeout = 60.seconds
        return performRequest(request, timeout)
    }

    /**
     * Order matters. The network check and the MFA manager check return errors before anything
     * else runs; then every non-Ready event waits in awaitReady before the request is encoded and
     * posted.
     */
    private suspend inline fun <reified T, reified R : LanviraIFrameSuccessResponse> performRequest(
        request: LanviraIFrameRequest<T>, timeout: Duration = 30.seconds
    ): IFrameResponse<R> {
        // device_not_connected is returned without touching the WebView. A Ready ping sent while
        // offline gets the same answer.
        if (isConfirmedDisconnected(networkStateManager.current)) {
            return IFrameResponse.Error(
                "device_not_connected", "The device is not connected to the internet."
            )
        }

        val mfaManager = lazyMfaManager?.value ?: run {
            printErrorLog("MFA manager not available for ${request.event} request")
            return IFrameResponse.Error(
                "mfa_manager_not_available",
                "MFA manager is not initialized. This should never happen."
            )
        }

        // Ready pings skip this step. awaitReady sends its pings through this method while holding
        // pingReadyMutex, so waiting here would block on the mutex its own caller holds.
        if (request.event != LanviraEventType.Ready) {
            awaitReady()
        }

        // The timed request is the operation handed to withMfaHandling. isMfaError decides which
        // replies count as MFA prompts, and mapMfaError turns the MFA flow result into an
        // IFrameResponse of the same type.
        return mfaManager.withMfaHandling(
            operation = {
                withTimeoutOrNull(timeout) {
                    val requestBody = stringData(request)
                    sendRequestToWebView<R>(request.id, requestBody)
                } ?: IFrameResponse.Error<R>(
                    "request_timed_out",
                    "The iFrame request timed out."
                )
            },
            isPromptForMfaError = { it.isMfaError() },
            mapMfaError = { mfaFlowResult ->
                mfaFlowResult.toIFrameResponse<R>()
            }
        )
    }

    /**
     * Only Error responses whose type is in lanviraPromptForMfaErrorCodes count as MFA errors.
     * Success never does.
     */
    private fun <T> IFrameResponse<T>.isMfaError(): Boolean {
        return this is IFrameResponse.Error && lanviraPromptForMfaErrorCodes.contains(this.type)
    }

    /**
     * The channel is registered before the message is posted, so a reply that arrives quickly
     * still finds it. The channel holds one reply, so the sender in onWebViewMessageReceived does
     * not wait for receive() below. The entry is removed once the request ends.
     */
    private suspend inline fun <reified T : LanviraIFrameSuccessResponse> sendRequestToWebView(
        requestId: String, serializedRequest: String?
    ): IFrameResponse<T> {
        val channel = Channel<String>(1)
        requestToStringResponseChannelMap[requestId] = channel
        try {
            withContext(Dispatchers.Main) {
                // The serialized request is inlined as a JavaScript literal and posted with
                // baseUrl as the target origin. The view is created here if it does not exist yet.
                getWebView().evaluateJavascript("window.postMessage($serializedRequest, '$baseUrl');", null)
            }
            // Suspends until the reply arrives or the surrounding timeout cancels the wait;
            // cancellation still runs the finally.
            val result = channel.receive()
            printLog("Received webview result! $result")
            return decodeWebViewMessage(result)
        } finally {
            requestToStringResponseChannelMap.remove(requestId)
        }
    }

    /**
     * Runs in scope, so parsing happens away from the JavaScript interface call. A message whose
     * id is missing or unknown is logged and dropped.
     */
    private fun onWebViewMessageReceived(message: String) {
        scope.launch {
            try {
                printLog("Message from JS: $message")
                // The default Json is used only to read the id here; the configured json decodes
                // the full payload later, in decodeWebViewMessage.
                val json = Json.parseToJsonElement(message)
                // A missing id gives null, and the lookup finds no channel. A non-object message
                // or a non-primitive id makes the accessors throw, and the catch logs it.
                val id = json.jsonObject["id"]?.jsonPrimitive?.contentOrNull
                val channel = requestToStringResponseChannelMap[id]
                if (channel == null) {
                    printErrorLog("There is no associated request to the id specified in response.")
                    return@launch
                }
                // The channel holds one reply, so this does not wait for sendRequestToWebView to
                // receive; a reply that does not fit is dropped.
                channel.trySend(message)
            } catch (e: Exception) {
                printErrorLog("Response decoding error. $e")
            }
        }
    }

    /**
     * The payload is routed by its top-level "error" field: a message with an "error" object is
     * parsed as LanviraIFrameErrorResponse, and everything else is parsed as T. A failure in either
     * decode becomes response_not_deserializable.
     */
    private inline fun <reified T : LanviraIFrameSuccessResponse> decodeWebViewMessage(message: String): IFrameResponse<T> {
        return try {
            // Example: a reply with an error object goes to the error branch, while a reply whose
            // error is null, or that has no error key, is decoded as T.
            if (json.parseToJsonElement(message).jsonObject["error"] is JsonObject) {
                val error = json.decodeFromString<LanviraIFrameErrorResponse>(message)
                printErrorLog("Error received in post message! $error")
                IFrameResponse.Error(error.error.type, error.error.message)
            } else {
                val success = json.decodeFromString<T>(message)
                printLog("Success received in post message! $success")
                IFrameResponse.Success(success)
            }
        } catch (e: Exception) {
            printErrorLog("We don't support the response type structure in the received message! Message: $message.\nError: ${e.message}")
            IFrameResponse.Error(
                type = "response_not_deserializable",
                message = "The iFrame response couldn't be deserialized"
            )
        }
    }

    /**
     * Returns null instead of throwing when encoding fails, after logging the exception.
     */
    private inline fun <reified T>stringData(
        request: LanviraIFrameRequest<T>
    ): String? {
        var stringifiedData: String? = null
        try {
            stringifiedData = json.encodeToString(request)
        } catch (exception: Exception) {
            printErrorLog("Error encoding iframe request: $exception")
        }
        return stringifiedData
    }

    private companion object {
        /**
         * Name under which the bridge object appears to page scripts.
         */
        const val JS_INTERFACE_NAME = "AndroidProxy"
        const val scriptSource = "window.LANVIRA_NATIVE_ANDROID = true;"
    }

    /**
     * All three log helpers share one tag. printInternalLog also needs an internal app id, and it
     * logs at debug level with an (Internal) prefix.
     */
    private fun printLog(message: String) {
        if (printLogs) {
            Log.i("LanviraWebView", message)
        }
    }

    private fun printErrorLog(message: String) {
        if (printLogs) {
            Log.e("LanviraWebView", message)
        }
    }

    private fun printInternalLog(message: String) {
        if (isInternalAppId && printLogs) {
            Log.d("LanviraWebView", "(Internal) $message")
        }
    }
}
