package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.jsonObject

/**
 * Send a post message request into the iFrame to create a new user embedded solana wallet.
 *
 * @param request The given iFrame request type to be sent to the current iFrame instance.
 * @param timeout The size limit for when you want the request to time out.
 * @param mfaToken The MFA token synced to the iFrame before the request is sent.
 *
 * @return The iFrame response that will include the created solana wallet on a successful request.
 */
internal suspend fun RealWebViewHandler.createSolanaWalletResponse(
    request: LanviraIFrameRequest<CreateSolanaWalletRequestData>,
    timeout: Long,
    mfaToken: String
): IFrameResponse<LanviraIFrameSuccessResponse.CreateSolanaWalletResponse> {
    // A Ready request is the readiness check itself, so it skips this wait.
    if (request.event != LanviraEventType.Ready) {
        // Wait to ensure webview is ready to receive this request.
        val readyResponse = awaitReady()

        // Any awaitReady failure counts as a ready timeout, and nothing is dispatched.
        if (readyResponse.exceptionOrNull() != null) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    // Encoding errors are turned into null so they surface as request_not_serializable below.
    val serializedVesion: String? = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(CreateSolanaWalletRequestData.serializer()),
            request
        )
    } catch (exception: Exception) {
        printErrorLog("Error encoding iframe request: $exception")
        null
    }

    if (serializedVesion == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // Ensure that in the case of a `setMfaToken` request, we do not send two requests
    val skipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

    // SetMfaToken and ClearMfa carry their own MFA change, and Ready is skipped too. Only other
    // events trigger a separate token sync.
    if (!skipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    // The timeout covers the dispatch and the wait in receive, which has no limit of its own. The
    // timeout's TimeoutCancellationException is a CancellationException, so it maps to
    // request_timed_out.
    return try {
        withTimeout(timeout) {
            // Register a channel that receives the response for this request.
            val responseChannel = Channel<String>()
            // The channel is registered under request.id before the script runs, so a response can
            // never arrive before its channel exists.
            requestToStringResponseChannelMap[request.id] = responseChannel

            // WebView calls must run on the main thread. Only the dispatch switches there; receive
            // below stays on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                // Create dispatch event javascript message as string.
                val jsDispatchEvent =
                    "window.dispatchEvent(new MessageEvent('message', { data: $serializedVesion}));"

                printInternalLog("Dispatching event: $jsDispatchEvent")

                // Run message in webview.
                webView.evaluateJavascript(jsDispatchEvent) { receivedValue ->
                    printLog("Performed lanvira i frame request received value: $receivedValue")
                }
            }

            // Retrieve result from channel.
            val result = responseChannel.receive()
            printLog("Received webview result! $result")

            // Try to get the correct response entity.
            return@withTimeout try {
                // A result whose top-level object has an "error" key is decoded as
                // LanviraIFrameErrorResponse, and its type and message are passed through.
                if (json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                    val errorResult = json.decodeFromString(
                        LanviraIFrameErrorResponse.serializer(),
                        result
                    )
                    printErrorLog("Error received in post message! $errorResult")
                    IFrameResponse.Error(
                        type = errorResult.error.type,
                        message = errorResult.error.message
                    )

                } else {
                    // Otherwise the payload must match CreateSolanaWalletResponse; a mismatch
                    // throws into the catch below.
                    val finalResult = json.decodeFromString(
                        LanviraIFrameSuccessResponse.CreateSolanaWalletResponse.serializer(),
                        result
                    )
                    printLog("Success received in post message! $finalResult")
                    IFrameResponse.Success(finalResult)
                }
            } catch (exception: Exception) {
                printErrorLog("We don't support the response type structure in the received message!" +
                        " Message: $result.\nError: ${exception.message}")
                // A decode failure in either branch ends here as response_not_deserializable.
                IFrameResponse.Error(
                    type = "response_not_deserializable",
                    message = "The iFrame response couldn't be deserialized"
                )
            }
        }
    } catch (exception: TimeoutCancellationException) {
        // The request timed out.
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out."
        )
    }
}
