package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject

/**
 * Perform a request with the webView, and parse an [IFrameResponse]
 * @param request The set MFA token request to perform
 * @param serializedMessage The serialized form of [request] dispatched to the iframe
 * */
internal suspend inline fun <reified T : LanviraIFrameRequest<*>> RealWebViewHandler.sendSetMfaTokenRequest(
    request: T,
    serializedMessage: String,
): IFrameResponse<LanviraIFrameSuccessResponse.SetMfaTokenResponse> {
    lateinit var result: String
    // Put the request id and response channel into the request map
    val channelEntry = Channel<String>()
    // Nothing here waits for the ready event or applies a timeout, so receive suspends until a
    // reply for request.id arrives or the caller is cancelled.
    requestToStringResponseChannelMap[request.id] = channelEntry

    // Perform the javascript dispatch call async
    withContext(Dispatchers.Main) {
        val script =
            "window.dispatchEvent(new MessageEvent('message', { data: $serializedMessage}));"
        printInternalLog("Dispatching event: $script")
        // evaluateJavascript is called on the main thread. The reply comes through the channel,
        // not through this callback.
        webView.evaluateJavascript(
            script,
        ) { value ->
            printLog("Performed lanvira i frame request received value: $value")
        }
    }

    // Wait until the iframe returns a value
    result = channelEntry.receive()
    printLog("Received webview result! $result")

    // Results whose top-level object has an "error" key are decoded as errors. Any decode failure
    // becomes response_not_deserializable.
    return try {
        // check to see if we got back an error object or success object
        if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
            val response = json.decodeFromString<LanviraIFrameErrorResponse>(result)
            printErrorLog("Error received in post message! $response")
            IFrameResponse.Error(type = response.error.type, message = response.error.message)
        } else {
            val response = json.decodeFromString<LanviraIFrameSuccessResponse.SetMfaTokenResponse>(result)
            printLog("Success received in post message! $response")
            IFrameResponse.Success(response)
        }
    } catch (e: Exception) {
        printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
        IFrameResponse.Error(
            type = "response_not_deserializable",
            message = "The iFrame response couldn't be deserialized",
        )
    }
}
