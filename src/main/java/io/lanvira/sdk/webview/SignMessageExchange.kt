/*
 * Performs one request and reply round trip with the WebView page for a sign-message call, then
 * decodes the reply. It registers a new channel under the request id, dispatches the request on
 * the main thread, and suspends until a string arrives on that channel. The reply becomes
 * IFrameResponse.Error when it is an error body or cannot be decoded, and IFrameResponse.Success
 * otherwise. Nothing here limits the wait, so signMessageWithTimeout bounds it from outside.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import io.lanvira.wallet.webview.SolanaSignMessageResponseData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.jsonObject

internal suspend fun RealWebViewHandler.exchangeSignMessage(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String
): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<SolanaSignMessageResponseData>> {
    // The reply for this request id is delivered through this channel.
    val responseChannel = Channel<String>()
    // The channel is registered before dispatch so that it is already in the map when the page can
    // first answer.
    requestToStringResponseChannelMap[request.id] = responseChannel

    // WebView script evaluation must run on the main thread, and the caller may be on any
    // dispatcher.
    withContext(Dispatchers.Main) {
        dispatchSignMessageRequest(serializedRequest)
    }

    // Waits with no limit of its own, so only cancellation from the caller, such as withTimeout,
    // ends a wait for a reply that never comes.
    val result = responseChannel.receive()

    printLog("Received webview result! $result")

    return try {
        // Any reply whose top-level object has an "error" key is decoded as an error response.
        if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
            val errorResponse = json.decodeFromString<LanviraIFrameErrorResponse>(result)
            printErrorLog("Error received in post message! $errorResponse")
            IFrameResponse.Error(
                type = errorResponse.error.type,
                message = errorResponse.error.message
            )
        } else {
            val responseType = LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(
                SolanaSignMessageResponseData.serializer()
            )
            val successResponse = json.decodeFromString(responseType, result)
            printLog("Success received in post message! $successResponse")
            IFrameResponse.Success(successResponse)
        }
    } catch (e: Exception) {
        printErrorLog(
            "We don't support the response type structure in the " +
                    "received message! Message: $result.\nError: ${e.message}"
        )
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized"
        )
    }
}
