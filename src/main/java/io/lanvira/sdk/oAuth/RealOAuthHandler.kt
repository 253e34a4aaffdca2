/*
 * Starts an OAuth sign-in by launching LanviraRedirectActivity with the authorization URL and a
 * WebView-or-Custom-Tab flag; it returns at once, without a result.
 */
package io.lanvira.sdk.oAuth

import android.content.Context
import android.content.Intent
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.OAuthProvider
import me.tatarka.inject.annotations.Inject

@Inject
public class RealOAuthHandler(private val context: Context) : OAuthHandler {

    override fun launchAuthFlow(authUrl: String, provider: OAuthProvider) {
        val launcherIntent = Intent(context, LanviraRedirectActivity::class.java).apply {
            // Required to start an activity from a Context that may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("url", authUrl)
            // Telegram runs in a WebView, all other providers in a Chrome Custom Tab
            putExtra("useWebView", provider == OAuthProvider.Telegram)
        }
        
        context.startActivity(launcherIntent)
    }

}
