package io.lanvira.sdk.webview

import android.webkit.ValueCallback

/**
 * Dispatches a [serializedRequest] as a [MessageEvent] to be handled
 * by the registered callback listener.
 *
 * Additionally logs the dispatched event prior to dispatch.
 */
internal fun RealWebViewHandler.dispatchSerializedRequest(serializedRequest: String) {
    // serializedRequest is spliced in unquoted, so it must be a valid JavaScript expression such
    // as a JSON object.
    val jsDispatchEvent = "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
    printInternalLog("Dispatching event: $jsDispatchEvent")
    // The callback only logs the script's result. Nothing is returned to the caller.
    webView.evaluateJavascript(
        jsDispatchEvent,
        object : ValueCallback<String> {
            override fun onReceiveValue(receivedValue: String?): Unit =
                printLog("Performed lanvira i frame request received value: $receivedValue")
        },
    )
}
