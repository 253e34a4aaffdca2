package io.lanvira.sdk.webview

import android.webkit.ValueCallback

/**
 * Request evaluateJavascript value callback that forwards all received data as logs.
 *
 * @param handler the RealWebViewHandler to call logs to.
 */
internal class RequestValueCallback<T>(
    private val handler: RealWebViewHandler,
) : ValueCallback<String> {
    /**
     * This value is the script's evaluation result, not the iframe reply. It is only logged.
     */
    override fun onReceiveValue(receivedValue: String?) {
        handler.printLog("Performed lanvira i frame request received value: $receivedValue")
    }
}
