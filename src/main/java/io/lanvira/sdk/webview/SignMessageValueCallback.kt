/*
 * Only logs the value from evaluating the dispatch script, because the page's real reply arrives
 * through the response channel.
 */
package io.lanvira.sdk.webview

import android.webkit.ValueCallback

internal class SignMessageValueCallback(private val handler: RealWebViewHandler) :
    ValueCallback<String> {
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
