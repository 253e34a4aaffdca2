/*
 * Dispatches an already serialized wallet RPC request to the page in the handler's WebView and
 * suspends for its reply. A channel is stored under the request id in the handler's shared map.
 * The JSON is then dispatched as a window message event on the main thread. The first string
 * received is decoded either as an error or as a WalletRpcResponse whose result type is String. No
 * ready wait or MFA sync happens here, and serializedRequest is dispatched as given.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraIFrameErrorResponse
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.jsonObject

internal class WalletRpcRequestLambda(
    private val handler: RealWebViewHandler,
    private val request: LanviraIFrameRequest<*>,
    private val serializedRequest: String,
) {

    suspend operator fun invoke(scope: CoroutineScope): IFrameResponse<LanviraIFrameSuccessResponse.WalletRpcResponse<String>> {
        val requestId = request.id

        // Rendezvous channel registered before dispatch, so the entry exists in the map when the
        // page can first reply.
        val responseChannel = Channel<String>()
        handler.requestToStringResponseChannelMap[requestId] = responseChannel

        // evaluateJavascript has to run on the main thread, hence the switch to Dispatchers.Main.
        withContext(Dispatchers.Main) {
            val jsDispatchEvent =
                "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"

            handler.printInternalLog("Dispatching event: $jsDispatchEvent")

            handler.webView.evaluateJavascript(jsDispatchEvent) { receivedValue ->
                handler.printLog("Performed lanvira i frame request received value: $receivedValue")
            }
        }

        // Suspends until a string is sent on the registered channel.
        val rawResult = responseChannel.receive()

        handler.printLog("Received webview result! $rawResult")

        return try {
            // As in the delegate request, a reply whose top-level object has an "error" key selects
            // the error decoder.
            if (handler.json.parseToJsonElement(rawResult).jsonObject.containsKey("error")) {
                val errorResult = handler.json.decodeFromString(
                    LanviraIFrameErrorResponse.serializer(),
                    rawResult,
                )

                handler.printErrorLog("Error received in post message! $errorResult")
                IFrameResponse.Error(
                    errorResult.error.type,
                    errorResult.error.message,
                )
            } else {
                // The success payload is decoded with String as the type argument of
                // WalletRpcResponse.
                val successResult = handler.json.decodeFromString(
                    LanviraIFrameSuccessResponse.WalletRpcResponse.serializer(String.serializer()),
                    rawResult,
                )

                handler.printLog("Success received in post message! $successResult")
                IFrameResponse.Success(successResult)
            }
        } catch (e: Exception) {
            handler.printErrorLog(
                "We don't support the response type structure in the received message! " +
                    "Message: $rawResult.\nError: ${e.message}",
            )
            // Any decode failure, including a malformed error reply, returns
            // response_not_deserializable.
            IFrameResponse.Error(
                "response_not_deserializable",
                "The iFrame response couldn't be deserialized",
            )
        }
    }
}
