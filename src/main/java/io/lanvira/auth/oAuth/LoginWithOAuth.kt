/*
 * Runs one OAuth sign-in as a single suspending call. RealLoginWithOAuth makes a PKCE verifier and
 * state, asks the service for the provider's authorize URL, opens it, then suspends on
 * OAuthDataManager until the redirect arrives. The code and state from that redirect go to
 * InternalAuthManager.login, together with the verifier kept in this call. A failed URL request, a
 * failed redirect wait or a missing code comes back as a failed Result.
 */
package io.lanvira.auth.oAuth

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.LoginType
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import java.net.URI
import java.net.URLDecoder
import me.tatarka.inject.annotations.Inject

/**
 * Sign-in with an identity provider: the provider's page redirects back to the app's URL scheme
 * (appUrlScheme, registered for io.lanvira.sdk.oAuth.LanviraRedirectActivity) with a code.
 */
public interface LoginWithOAuth {
    suspend fun login(oAuthProvider: OAuthProvider, appUrlScheme: String): Result<LanviraUser>
}

@Inject
internal class RealLoginWithOAuth(
    private val oAuthHandler: OAuthHandler,
    private val pkceHelper: PKCEHelper,
    private val authRepository: AuthRepository,
    private val internalAuthManager: InternalAuthManager,
    private val lanviraLogger: LanviraLogger,
) : LoginWithOAuth {
    override suspend fun login(oAuthProvider: OAuthProvider, appUrlScheme: String): Result<LanviraUser> {
        // Only the derived challenge goes to the service now; the verifier stays in this call and
        // is sent with the code at login, so the two can be matched.
        val codeVerifier = pkceHelper.generateCodeVerifier()
        val stateCode = pkceHelper.generateStateCode()
        val initRequest =
            OAuthInitRequest(
                provider = oAuthProvider,
                redirectUri = "$appUrlScheme://oauth",
                codeChallenge = pkceHelper.deriveCodeChallenge(codeVerifier),
                stateCode = stateCode,
            )
        val authUrl =
            authRepository.generateOAuthUrl(initRequest, authToken = null).toResult()
                .getOrElse {
                    lanviraLogger.error("OAuth: Failed to start the flow - ${it.message}")
                    return Result.failure(it)
                }.url

        oAuthHandler.launchAuthFlow(authUrl, oAuthProvider)
        // Suspends until the redirect is delivered; a failure there is returned as it is.
        val redirect = OAuthDataManager.awaitCustomTabResult().getOrElse { return Result.failure(it) }

        val query = redirectQuery(redirect)
        val authorizationCode = query["lanvira_oauth_code"]
            ?: return Result.failure(AuthenticationException("OAuth redirect carried no authorization code."))
        // The state comes from the redirect when it has one, otherwise it is the state generated
        // above.
        return internalAuthManager.login(
            LoginType.OAuth(
                authorizationCode = authorizationCode,
                codeVerifier = codeVerifier,
                stateCode = query["lanvira_oauth_state"] ?: stateCode,
            ),
        )
    }

    /**
     * Splits the raw query on '&', drops parts with no '=', splits each part on its first '='
     * only, and URL-decodes both halves; a later duplicate name wins. Example:
     * ?lanvira_oauth_code=a%2Bb&x gives {lanvira_oauth_code=a+b}. A redirect with no query gives
     * an empty map.
     */
    private fun redirectQuery(redirect: String): Map<String, String> =
        URI(redirect).rawQuery.orEmpty().split('&').filter { '=' in it }.associate { part ->
            val (name, value) = part.split('=', limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
