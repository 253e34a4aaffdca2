/*
 * Logs, through the handler, the value the WebView returns after evaluating a dispatch script, and
 * does nothing else.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

class ReceivedValueCallback(private val handler: RealWebViewHandler) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
