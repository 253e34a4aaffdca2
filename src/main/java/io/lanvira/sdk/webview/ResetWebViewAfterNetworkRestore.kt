package io.lanvira.sdk.webview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a new WebView after the network has been restored if the prior WebView has
 * already been created. If the prior WebView has not yet been created, it does not load
 * a new WebView.
 */
internal suspend fun RealWebViewHandler.resetWebViewAfterNetworkRestore() {
    if (webView == null) {
        // If the WebView isn't initialized yet, skip reloading and let it load on its own time
        // at a later time.
        printInternalLog("Network restored but webview not yet needed, skipping reload.")
    } else {
        // Re-create and reload the WebView
        printLog("Network restored, resetting webview.")
        // Cleared before replacing the webview so readiness is not reported for the old page.
        webViewState.setReady(false)
        // The WebView is created and assigned on the main thread. Main.immediate skips redispatch
        // when already there.
        val newWebView = withContext(Dispatchers.Main.immediate) {
            createAndConfigureWebView().also { webView = it }
        }
        loadWebViewUrl(newWebView)
    }
}
