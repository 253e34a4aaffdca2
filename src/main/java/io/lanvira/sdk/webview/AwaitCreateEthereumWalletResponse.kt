package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

/**
 * Handles awaiting and processing the response for the create ethereum wallet request.
 * This function dispatches the create ethereum wallet request, and awaits the response on a channel associated with the request id.
 *
 * @param request The create ethereum wallet request.
 * @param serializedRequest The serialized request.
 * @return The [IFrameResponse] that is associated with the request id.
 */
internal suspend fun RealWebViewHandler.awaitCreateEthereumWalletResponse(
    request: LanviraIFrameRequest<*>,
    serializedRequest: String,
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    val requestId = request.id

    // In the case of concurrent requests, map the request id to the channel, where the value is to be received.
    // In this way, when the webview receives a value, it'll know which channel to send the response to.
    val channelResponse = Channel<String>()
    // Registered before dispatch so an immediate reply finds its channel; an in-flight request
    // with the same id would be replaced.
    requestToStringResponseChannelMap[requestId] = channelResponse


    // Android WebView methods must be called on the main thread.
    withContext(Dispatchers.Main) {
        // serializedRequest is inserted unquoted as the message data, so it must be the JSON
        // encoding of request.
        val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
        printInternalLog("Dispatching event: $jsDispatchEvent")

        webView.evaluateJavascript(jsDispatchEvent) { receivedValue: String? ->
            printLog("Performed lanvira i frame request received value: $receivedValue")
        }
    }

    // No timeout applies here, so this suspends until a reply is sent for this id or the calling
    // coroutine is cancelled.
    val result = channelResponse.receive()

    printLog("Received webview result! $result")
    return try {

        // Any reply whose top-level object has an "error" key is decoded as an error response; a
        // failed decode falls to response_not_deserializable.
        if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
            val responseDataError: LanviraIFrameErrorResponse = json.decodeFromString(LanviraIFrameErrorResponse.serializer(), result)
            printErrorLog("Error received in post message! $responseDataError")
            IFrameResponse.Error(responseDataError.error.type, responseDataError.error.message)
        } else {
            val responseData: LanviraIFrameSuccessResponse.CreateEthereumWalletResponse = json.decodeFromString(
                LanviraIFrameSuccessResponse.CreateEthereumWalletResponse.serializer(),
                result,
            )
            printLog("Success received in post message! $responseData")
            IFrameResponse.Success(responseData)
        }
    } catch (e: Exception) {
        printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
        IFrameResponse.Error("response_not_deserializable", "The iFrame response couldn't be deserialized")
    }
}
