package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Sends a connect wallet request to the lanvira iframe. The response data is returned directly in the
 * LanviraIFrameSuccessResponse.ConnectWalletResponse model.
 *
 * This function will propagate it's own timeout error if the request doesn't receive a response from the web view
 * within the given time.
 *
 * @param request a request object that will be sent to the in-app web view.
 * @param timeout the time before returning a timeout error
 * @param mfaToken an existing MFA token used to pass step-up requirements.
 *
 * @return the iframe response, or an error response if the request fails or times out.
 */
internal suspend fun RealWebViewHandler.sendConnectWalletRequest(
    request: LanviraIFrameRequest<ConnectWalletRequestData>,
    timeout: Duration,
    mfaToken: String?,
): IFrameResponse<LanviraIFrameSuccessResponse.ConnectWalletResponse> {
    // A Ready request is the readiness handshake itself, so it skips waiting on readiness. Any
    // other event returns an error without dispatching if readiness fails.
    if (request.event != LanviraEventType.Ready) {
        val readyState = awaitReady()

        if (readyState.isFailure) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")

            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out.",
            )
        }
    }

    // An encoding failure becomes null so the serialization error below is returned instead of an
    // exception.
    val serializedRequest = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(ConnectWalletRequestData.serializer()),
            request,
        )
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    }

    if (serializedRequest == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")

        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable.",
        )
    }

    // Sync the mfa token from the sdk to the js client, except for MFA and ready events.
    val shouldSkipSyncMfaToken =
        request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

    // The token sync finishes before the event is dispatched.
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    return kotlin.runCatching {
        withTimeout(timeout) {
            val requestId = request.id
            // This is a rendezvous channel with capacity zero. The sender of the reply suspends
            // until the receive below takes it.
            val responseChannel = Channel<String>()
            // The channel is registered under the request id before dispatch, so a reply can't
            // arrive with no channel waiting for it.
            requestToStringResponseChannelMap[requestId] = responseChannel

            // Android WebView calls must run on the main thread.
            withContext(Dispatchers.Main) {
                // The JSON text is embedded directly as the `data` object literal, which works
                // because JSON is valid JavaScript expression syntax.
                val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
                printInternalLog("Dispatching event: $jsDispatchEvent")

                // The value callback only logs; the response arrives through the response channel.
                webView.evaluateJavascript(jsDispatchEvent, RequestValueCallback<LanviraIFrameSuccessResponse>(this@sendConnectWalletRequest))
            }

            // This suspends until a reply arrives for this id, or until withTimeout cancels it.
            val result = responseChannel.receive()

            printLog("Received webview result! $result")

            return@withTimeout try {
                // Any reply whose top-level object has an "error" key is decoded as an error
                // response.
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val errorResponse = json
                        .decodeFromString(
                            LanviraIFrameErrorResponse.serializer(),
                            result,
                        )

                    printErrorLog("Error received in post message! $errorResponse")

                    IFrameResponse.Error(
                        type = errorResponse.error.type,
                        message = errorResponse.error.message,
                    )
                } else {
                    val response =
                        json
                            .decodeFromString(
                                LanviraIFrameSuccessResponse.ConnectWalletResponse.serializer(),
                                result,
                            )

                    printLog("Success received in post message! $response")

                    IFrameResponse.Success(response)
                }
            } catch (error: Exception) {
                printErrorLog(
                    "We don't support the response type structure in the received message! Message: $result.\nError: ${error.message}",
                )

                IFrameResponse.Error(
                    type = "response_not_deserializable",
                    message = "The iFrame response couldn't be deserialized",
                )
            }
        }
    }.getOrElse {
        // A timeout surfaces as a TimeoutCancellationException and is mapped to request_timed_out.
        // Everything else is rethrown.
        if (it is TimeoutCancellationException) {
            return@getOrElse IFrameResponse.Error(
                type = "request_timed_out",
                message = "The lanvira IFrame request timed out.",
            )
        }

        throw it
    }
}
