package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

/**
 * Perform a cancellable request with the webView, and parse an [IFrameResponse]
 * @param request The recover wallet request to perform
 * */
internal suspend inline fun <reified T : LanviraIFrameRequest<RecoverWalletRequestData>> RealWebViewHandler.sendRecoverWalletRequest(
    request: T,
    timeout: Duration,
    mfaToken:String,
): IFrameResponse<LanviraIFrameSuccessResponse.RecoverWalletResponse> {
    // Takes in a recover wallet `LanviraIFrameRequest`
    // Return a response of type `IFrameResponse`
    var serializedMessage: String?
    var result: String
    // Check to see if we're waiting for the ready event and not triggering it.
    // Without this, the first request will go into a deadlock state
    if (request.event != LanviraEventType.Ready) {
        val awaitReadyResult = awaitReady()
        // If we timeout waiting for the ready event, return
        awaitReadyResult.exceptionOrNull()?.let {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }
    // The reified T lets encodeToString pick the request's serializer. An encoding exception is
    // logged and returned as the request_not_serializable error below instead of propagating.
    try {
        // If we can encode the request, do so, otherwise return an error
        serializedMessage = json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        serializedMessage = null
    }
    if (serializedMessage == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // Sync MFA token to iframe before sending request, unless this is a request that syncs or clears the token
    val shouldSkipSyncMfaToken =
        request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

    // The token sync runs before withTimeout starts, so its duration does not count against
    // timeout.
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    // Try to perform the request. If we time out, return an error
    try {
        // The timeout covers registering the channel, dispatching the script and waiting for the
        // reply. It does not cover the ready wait or the token sync above.
        return withTimeout(timeout) {
            // Put the request id and response channel into the request map
            val channelEntry = Channel<String>()
            // Register the channel before dispatching the script so that a reply arriving
            // immediately finds its entry by request.id.
            requestToStringResponseChannelMap[request.id] = channelEntry

            // Perform the javascript dispatch call async
            withContext(Dispatchers.Main) {
                val script =
                    "window.dispatchEvent(new MessageEvent('message', { data: $serializedMessage}));"
                printInternalLog("Dispatching event: $script")
                // evaluateJavascript is called on the main thread. Its callback value is only
                // logged, because the iframe's reply arrives through the channel.
                webView.evaluateJavascript(
                    script,
                ) { value ->
                    printLog("Performed lanvira i frame request received value: $value")
                }
            }

            // Wait until the iframe returns a value
            result = channelEntry.receive()
            // interpret result
            printLog("Received webview result! $result")

            // Any result whose top-level object has an "error" key is decoded as an error. A decode
            // failure in either branch becomes response_not_deserializable.
            return@withTimeout try {
                // check to see if we got back an error object or success object
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val response = json.decodeFromString<LanviraIFrameErrorResponse>(result)
                    printErrorLog("Error received in post message! $response")
                    IFrameResponse.Error(type = response.error.type, message = response.error.message)
                } else {
                    val response =
                        json.decodeFromString<LanviraIFrameSuccessResponse.RecoverWalletResponse>(result)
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
    } catch (e: TimeoutCancellationException) {
        // withTimeout throws TimeoutCancellationException, a CancellationException subclass. Only
        // that timeout is caught here and reported as request_timed_out; a cancellation coming
        // from the caller propagates.
        return IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out.",
        )
    }
}
