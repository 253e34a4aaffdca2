/*
 * Logs whatever value the WebView reports after evaluating a dispatched script, through the
 * handler's logger.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class ReceivedValueCallback(private val handler: RealWebViewHandler) : ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
