package io.lanvira.auth.oAuth

import kotlinx.serialization.Serializable

/**
 * The identity providers the service signs in with.
 */
public enum class OAuthProvider {
    Google,
    Twitter,
    Discord,
    Telegram,
}

/**
 * Opens the provider's authorize page (RealOAuthHandler: a Custom Tab, or a WebView for Telegram);
 * the page's redirect comes back through OAuthDataManager.
 */
public interface OAuthHandler {
    fun launchAuthFlow(authUrl: String, provider: OAuthProvider)
}

/**
 * PKCE values of one OAuth sign-in (RealPKCEHelper).
 */
public interface PKCEHelper {
    fun generateCodeVerifier(): String

    fun generateStateCode(): String

    fun deriveCodeChallenge(codeVerifier: String): String
}

public data class OAuthInitRequest(
    val provider: OAuthProvider,
    val redirectUri: String,
    val codeChallenge: String,
    val stateCode: String,
)

/**
 * The service's answer to oauth/init: the authorize page to open.
 */
@Serializable
public data class OAuthInitResponse(val url: String)
