/*
 * Posts a serialized request to the WebView page as a window message event, handing the script's
 * result to SignMessageValueCallback.
 */
package io.lanvira.sdk.webview

internal fun RealWebViewHandler.dispatchSignMessageRequest(serializedRequest: String) {
    val jsDispatchEvent =
        "window.dispatchEvent(new MessageEvent('message', { data: $serializedRequest}));"
    printInternalLog("Dispatching event: $jsDispatchEvent")

    webView.evaluateJavascript(
        jsDispatchEvent,
        SignMessageValueCallback(this)
    )
}
