/*
 * Sends a wallet RPC request to the WebView's iframe and returns the reply decoded as a
 * string-typed RPC response. invoke gates on iframe readiness, except for the ready event. It then
 * encodes the request, syncs the MFA token for most events and runs sendWalletRequest under a
 * timeout. sendWalletRequest registers a reply channel in the handler's map under the request id,
 * dispatches the JSON as a window message event on the main thread, then waits for the reply
 * string and decodes it. Failures come back as IFrameResponse.Error values with distinct types.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonObject

internal class WalletRpcRequest(
    private val request: LanviraIFrameRequest<RpcRequestData>,
    private val handler: RealWebViewHandler,
    private val timeout: Long
) {

    /**
     * This method has no timeout of its own, so receive can suspend indefinitely unless the caller
     * wraps it, as invoke does with withTimeout.
     */
    private suspend fun sendWalletRequest(
        request: LanviraIFrameRequest<RpcRequestData>,
        serializedRequest: String
    ): IFrameResponse<out LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        val requestId = request.id
        // This is a rendezvous channel, so receive waits until other code sends the reply string
        // for this request id.
        val responseChannel = Channel<String>()
        // add a receiving channel to the map
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        // evaluateJavascript must run on the Android main thread; after the block the method
        // resumes on the caller's dispatcher to wait.
        withContext(Dispatchers.Main) {
            // dispatch the serialized request to the webview as a message event
            val jsDispatchEvent =
                "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
            handler.printInternalLog("Dispatching event: $jsDispatchEvent")
            handler.webView.evaluateJavascript(
                jsDispatchEvent,
                ReceivedValueCallback(handler)
            )
        }

        val result = responseChannel.receive()
        handler.printLog("Received webview result! $result")
        // If the reply is not a JSON object, jsonObject throws, and the catch turns it into
        // response_not_deserializable just like a failed decode.
        return try {
            // A reply whose top-level object has an "error" key is decoded as an error shape. If
            // that decode fails, the catch below returns response_not_deserializable.
            if (handler.json.parseToJsonElement(result).jsonObject.containsKey("error")) {
                val error = handler.json.decodeFromString<LanviraIFrameErrorResponse>(result)
                handler.printErrorLog("Error received in post message! $error")
                // For example, {"error":{"type":"t","message":"m"}} yields
                // IFrameResponse.Error("t", "m").
                IFrameResponse.Error(error.error.type, error.error.message)
            } else {
                // Without an error key, the whole reply is decoded as WalletRpcResponse<String>,
                // and any reply that does not decode throws into the catch below.
                handler.json.decodeFromString<LanviraIFrameSuccessResponse.WalletRpcResponse<String>>(result)
                    .also {
                        handler.printLog("Success received in post message! $it")
                    }
                    .let {
                        IFrameResponse.Success(it)
                    }
            }
        } catch (e: Exception) {
            handler.printErrorLog("We don't support the response type structure in the received message! Message: $result.\nError: ${e.message}")
            IFrameResponse.Error(
                "response_not_deserializable",
                "The iFrame response couldn't be deserialized"
            )
        }
    }

    /**
     * As an operator, the object is called like a function with the current MFA token, which is
     * only used when the event is not one of the three that skip syncing.
     */
    suspend operator fun invoke(mfaToken: String): IFrameResponse<out LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {

        // if the request is not the 'ready' event, block until the iframe is ready
        if (request.event != LanviraEventType.Ready) {
            val ready = handler.awaitReady()

            // Any failure from awaitReady is reported as ready_request_timed_out, whatever caused
            // it.
            if (ready.isFailure) {
                handler.printErrorLog("Webview ready state failure while performing ${request.event} request.")
                return IFrameResponse.Error(
                    type = "ready_request_timed_out",
                    error = "The lanvira ready request timed out."
                )
            }
        }

        // Encoding exceptions are logged and mapped to null, so the check below returns
        // request_not_serializable.
        val serializedRequest = try {
            handler.json.encodeToString(request)
        } catch (e: Exception) {
            handler.printErrorLog("Error encoding iframe request: $e")
            null
        }

        if (serializedRequest == null) {
            handler.printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
            return IFrameResponse.Error(
                type = "request_not_serializable",
                error = "The lanvira IFrame request type is not serializable."
            )
        }

        // setting the mfa token, clearing the mfa token and the 'ready' event skip syncing the mfa token to the iframe
        val shouldSkipSyncMfaToken = if (
            request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready
        ) {
            true
        } else {
            false
        }

        // SetMfaToken, ClearMfa and Ready skip this step, and every other event pushes the token
        // before the request is dispatched.
        if (!shouldSkipSyncMfaToken) {
                handler.syncMfaTokenToIframe(mfaToken)
        }

        // send the request to the iframe
        return try {
            // Expiry cancels the dispatch or the wait inside sendWalletRequest and throws
            // TimeoutCancellationException, which is caught below and turned into
            // request_timed_out.
            withTimeout(timeout) {
                sendWalletRequest(request, serializedRequest)
            }
        } catch (timeout: TimeoutCancellationException) {
            IFrameResponse.Error(
                type = "request_timed_out",
                error = "The lanvira IFrame request timed out."
            )
        }
    }
}
