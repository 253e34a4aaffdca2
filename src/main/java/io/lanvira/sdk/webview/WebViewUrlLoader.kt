/*
 * Loads into the WebView the URL that the handler builds for the given caid.
 */
package io.lanvira.sdk.webview

import android.webkit.WebView

internal class WebViewUrlLoader(
    private val webView: WebView,
    private val handler: RealWebViewHandler,
    private val caid: String,
) {
    suspend operator fun invoke() {
        webView.loadUrl(handler.buildWebViewUrl(caid = caid))
    }
}
