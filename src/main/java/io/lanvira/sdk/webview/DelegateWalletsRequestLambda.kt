/*
 * Sends one delegate-wallets request to the page in the handler's WebView and suspends until a
 * reply or a timeout. It first waits for the handler's ready state, unless the request is itself
 * Ready. It then encodes the request to JSON and pushes the MFA token for most event types. Next
 * it registers a reply channel under the request id in the handler's shared map and dispatches the
 * JSON as a window message event. The first string sent on that channel is decoded into either an
 * error or a delegate-wallets success.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.migration.DelegateWalletsRequestData
import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject

internal class DelegateWalletsRequestLambda(
    private val request: LanviraIFrameRequest<DelegateWalletsRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long,
) {
    /**
     * mfaToken may be null and is handed to syncMfaTokenToIframe unchanged; failures this method
     * handles come back as IFrameResponse.Error with a code string rather than as exceptions.
     */
    suspend operator fun invoke(
        mfaToken: String?,
    ): IFrameResponse<LanviraIFrameSuccessResponse.DelegateWalletsResponse> {
        // Only non-Ready requests wait here, and any failed result, whatever its cause, maps to
        // ready_request_timed_out.
        if (request.event != LanviraEventType.Ready) {
            val result = handler.awaitReady()
            if (result.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    "ready_request_timed_out",
                    "The lanvira ready request timed out.",
                )
            }
        }

        // Encoding exceptions are caught and turned into null, so the null check below is the one
        // path to request_not_serializable.
        val serializedRequest = try {
            handler.json.encodeToString(
                LanviraIFrameRequest.serializer(
                    DelegateWalletsRequestData.serializer(),
                ),
                request,
            )
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                "request_not_serializable",
                "The lanvira IFrame request type is not serializable.",
            )
        }

        // For SetMfaToken, ClearMfa and Ready the token is not pushed; for example, a ClearMfa
        // request with a non-null mfaToken is dispatched without a sync.
        val shouldSkipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready

        if (!shouldSkipSyncMfaToken) {
            handler.syncMfaTokenToIframe(mfaToken)
        }

        // withTimeout signals an elapsed timeout by throwing a CancellationException
        return try {
            // The timeout, in milliseconds, covers channel registration, dispatch and the wait for
            // the reply, but not the ready wait or encoding above.
            withTimeout(timeout) {
                val requestId = request.id

                // A Channel built with no capacity is a rendezvous channel, so receive suspends
                // until a sender hands over a value; it is put in the map before dispatch so the
                // entry already exists when the page can first answer.
                val responseChannel = Channel<String>()
                handler.requestToStringResponseChannelMap[requestId] = responseChannel
                // WebView.evaluateJavascript has to be called on the main thread; the serialized
                // JSON is inlined as the object literal for the message data.
                withContext(Dispatchers.Main) {
                    val jsDispatchEvent =
                        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

                    handler.printInternalLog("Dispatching event: $jsDispatchEvent")

                    // The callback only logs the script's return value; the actual reply arrives
                    // through the channel.
                    handler.webView.evaluateJavascript(jsDispatchEvent) { receivedValue ->
                        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
                    }
                }

                val rawResult = responseChannel.receive()

                handler.printLog("Received webview result! $rawResult")

                try {
                    // Any reply whose top-level object has an "error" key is decoded as an error
                    // response. If that decode fails, the result becomes
                    // response_not_deserializable.
                    if (handler.json.parseToJsonElement(rawResult).jsonObject.containsKey("error")) {
                        val errorResult = handler.json.decodeFromString(
                            LanviraIFrameErrorResponse.serializer(),
                            rawResult,
                        )

                        handler.printErrorLog("Error received in post message! $errorResult")
                        // The nested error's type and message become the Error's code and message.
                        IFrameResponse.Error(
                            errorResult.error.type,
                            errorResult.error.message,
                        )
                    } else {
                        val successResult = handler.json.decodeFromString(
                            LanviraIFrameSuccessResponse.DelegateWalletsResponse.serializer(),
                            rawResult,
                        )

                        handler.printLog("Success received in post message! $successResult")
                        IFrameResponse.Success(successResult)
                    }
                } catch (e: Exception) {
                    handler.printErrorLog(
                        "We don't support the response type structure in the " +
                            "received message! Message: $rawResult.\nError: ${e.message}",
                    )
                    IFrameResponse.Error(
                        "response_not_deserializable",
                        "The iFrame response couldn't be deserialized",
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // On timeout the channel entry for this id is taken out of the shared map before the
            // timeout error is returned.
            handler.requestToStringResponseChannelMap.remove(request.id)
            IFrameResponse.Error(
                "request_timed_out",
                "The lanvira IFrame request timed out.",
            )
        }
    }
}
