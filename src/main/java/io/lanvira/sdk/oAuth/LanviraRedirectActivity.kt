package io.lanvira.sdk.oAuth

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.oAuth.OAuthDataManager

/**
 * Activity that handles OAuth redirects for Chrome Custom Tabs and WebView.
 * This activity is launched by the RealOAuthHandler to handle OAuth flows using
 * the appropriate method based on provider requirements.
 */
internal class LanviraRedirectActivity : ComponentActivity() {
    private var webView: WebView? = null
    private var isOAuthCompleted = false
    private lateinit var customTabLauncher: ActivityResultLauncher<Intent>

    /**
     * Registering the result launcher here, before the activity starts, is what AndroidX requires.
     * The extras read below come from the launching intent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register the activity result launcher for Chrome Custom Tab
        customTabLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // This callback will be called when the Chrome Custom Tab is closed
            // We use this as a fallback completion mechanism
            window.decorView.post {
                // Posting defers the check past pending main-thread work. This gives a redirect
                // that arrives through onNewIntent around the same time a chance to mark
                // completion first, so success is not reported as cancellation.
                if (!isOAuthCompleted && !isFinishing) {
                    Log.d("LanviraRedirectActivity", "Chrome tab closed by user without completing OAuth")
                    completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
                }
            }
        }

        val oauthUrl = intent.getStringExtra("url")
        if (oauthUrl == null) {
            // Nothing can be launched without a URL, so the flow fails and the activity finishes.
            // The early return skips both launch paths.
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth URL not provided")))
            return
        }

        // The caller decides whether the flow runs in a WebView or a Chrome Custom Tab
        val useWebView = intent.getBooleanExtra("useWebView", false)

        if (useWebView) {
            launchWebView(oauthUrl)
        } else {
            launchCustomTab(oauthUrl)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle OAuth redirect from deep link
        val redirectUri = intent.data
        // Intents without data are ignored and the flow stays open.
        if (redirectUri != null) {
            Log.d("LanviraRedirectActivity", "Received OAuth redirect: $redirectUri")
            completeOAuthFlow(Result.success(redirectUri.toString()))
        }
    }

    override fun onResume() {
        super.onResume()
        webView?.apply {
            onResume()
            resumeTimers() // Resumes JavaScript timers
        }
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onDestroy() {
        // Only the WebView flow reports cancellation here. The Custom Tab flow relies on the
        // launcher callback. After completeOAuthFlow calls finish(), the flag is already set, so
        // nothing is reported twice.
        if (!isOAuthCompleted && webView != null) {
            completeOAuthFlow(Result.failure(AuthenticationException("OAuth flow cancelled by user")))
        }
        webView?.destroy()
        // Clearing the field stops later onResume and onPause calls from touching a destroyed
        // WebView.
        webView = null
        super.onDestroy()
    }

    private fun completeOAuthFlow(result: Result<String>) {
        // Only the first result reaches OAuthDataManager. Later calls from the tab-closed
        // callback, onDestroy or a second redirect are ignored.
        if (!isOAuthCompleted) {
            isOAuthCompleted = true
            OAuthDataManager.handleCustomTabResult(result)
            finish()
        }
    }

    private fun launchCustomTab(oauthUrl: String) {
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()

            customTabsIntent.intent.data = oauthUrl.toUri()
            customTabLauncher.launch(customTabsIntent.intent)

            Log.d("LanviraRedirectActivity", "Chrome Custom Tab launched with registerForActivityResult")
        } catch (e: Exception) {
            Log.e("LanviraRedirectActivity", "Failed to launch Chrome Custom Tab", e)
            completeOAuthFlow(Result.failure(e))
        }
    }

    private fun launchWebView(oauthUrl: String) {
        try {
            // Stored in the field so lifecycle callbacks and onDestroy can reach it.
            val webView = WebView(this)
            this.webView = webView

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
            }

            // URL interception for OAuth callback
            webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    return handleWebViewUrl(request.url)
                }
            }

            setContentView(webView)
            webView.loadUrl(oauthUrl)
        } catch (e: Exception) {
            completeOAuthFlow(Result.failure(e))
        }
    }

    private fun handleWebViewUrl(uri: Uri): Boolean {
        // Schemes are compared in lower case, so "HTTPS" or "TG" match too. URLs without a scheme
        // load in the WebView.
        return when (uri.scheme?.lowercase()) {
            "tg", "tgapp" -> { // Opens native Telegram app links outside the WebView
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent)
                } catch (_: Exception) {
                    // Continue in WebView if native app not available
                }
                // The link is consumed whether or not an app opened it.
                true
            }

            "http" -> false // Load in WebView

            "https" -> false // Load in WebView

            null -> false

            else -> { // Custom scheme (lanvira://)
                // Check if this is our OAuth callback
                if (uri.getQueryParameter("lanvira_oauth_code") != null) {
                    // Only a URL carrying lanvira_oauth_code completes the flow. Other custom-scheme
                    // URLs are dropped and the current page stays.
                    completeOAuthFlow(Result.success(uri.toString()))
                }
                true // Never load custom schemes in the WebView
            }
        }
    }

}
