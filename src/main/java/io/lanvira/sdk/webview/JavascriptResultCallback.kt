package io.lanvira.sdk.webview

import android.webkit.ValueCallback

/**
 * Simpler callback class to log the given result of a given WebView iFrame request.
 */
internal class JavascriptResultCallback(
    private val handler: RealWebViewHandler
) : ValueCallback<String> {
    /**
     * Only logs the script's return value; request responses arrive through separate channels.
     */
    override fun onReceiveValue(receivedValue: String) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
