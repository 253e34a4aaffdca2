/*
 * Builds the SDK's public entry point from a LanviraConfig. It picks the staging or production
 * backend from the appId and chooses the caller's network manager or its own. It then creates the
 * web view, passkey, PKCE and OAuth helpers and passes them all into LanviraCoreComponent. The
 * auth members are re-exported from that component's lanviraAuth. Property initializers run top to
 * bottom, so the environment and networkStateManager must be declared before the handlers and
 * component that take them, and the init block runs only after coreComponent exists.
 */
package io.lanvira.sdk

import android.content.Context
import android.util.Log

import io.lanvira.analytics.AnalyticsEvent
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.sdk.di.LanviraCoreComponent
import io.lanvira.sdk.internal.LanviraInternal
import io.lanvira.sdk.network.RealNetworkStateManager
import io.lanvira.sdk.oAuth.RealOAuthHandler
import io.lanvira.sdk.oAuth.RealPKCEHelper
import io.lanvira.sdk.passkey.RealPasskeyHandler
import io.lanvira.sdk.webview.RealWebViewHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class LanviraImpl(context: Context, config: LanviraConfig) : Lanvira {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the scope, and
     * Main.immediate starts a launch at once when already on the main thread.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Use STG backend if appId is STG
    private val lanviraEnvironment =
        if (stagingAppIds.contains(config.appId)) {
            // Only appIds found in stagingAppIds reach Staging; every other value, including an
            // unknown one, falls through to Production.
            LanviraEnvironment.Staging
        } else {
            LanviraEnvironment.Production
        }

    /**
     * Shared network state manager — used by SDK internals and exposed publicly.
     *
     * If the caller provides a custom [NetworkStateManager] via [LanviraConfig.networkStateManager],
     * that implementation is used instead of the default [RealNetworkStateManager].
     */
    override val networkStateManager: NetworkStateManager =
        config.networkStateManager?.also { custom ->
            if (config.logLevel != LanviraLogLevel.NONE) {
                // A supplied manager is used as-is, so no RealNetworkStateManager is created. This
                // notice is skipped at LanviraLogLevel.NONE.
                Log.i(
                    "Lanvira",
                    "Custom NetworkStateManager provided. Using caller's network monitor. Initial state: ${custom.current}",
                )
            }
        } ?: RealNetworkStateManager(context, config.logLevel)

    // Web view setup
    private val webViewHandler: RealWebViewHandler =
        RealWebViewHandler(
            context,
            lanviraEnvironment,
            config.appId,
            config.appClientId,
            config.logLevel,
            networkStateManager,
        )
    private val passkeyHandler = RealPasskeyHandler(context)
    private val pkceHelper = RealPKCEHelper()
    private val oAuthHandler = RealOAuthHandler(context)

    private val lanviraInternalSettings = LanviraInternal.internalSettings

    // Initialize Dependency Injection
    private val coreComponent =
        LanviraCoreComponent.create(
            context,
            config.appId,
            config.appClientId,
            config.logLevel,
            context.packageName,
            webViewHandler,
            passkeyHandler,
            lanviraEnvironment,
            lanviraInternalSettings,
            networkStateManager = networkStateManager,
            pkceHelper = pkceHelper,
            oAuthHandler = oAuthHandler,
            mfaConfig = config.mfaConfig,
            disableAutomaticMigration = config.disableAutomaticMigration,
            breadcrumbHandler = config.breadcrumbHandler,
        )

    // Extract publicly accessible instances from Dependency Injection
    private val auth = coreComponent.kmpComponent.lanviraAuth

    @Deprecated("It's no longer required to check ready state prior to checking the user's AuthState anymore. Instead, users should use \"suspend fun getAuthState(): AuthState\"")
    override val isReady: Boolean
        get() = auth.isReady

    /**
     * The flow reference is read once at construction, so collectors always observe the same
     * authStateUpdates instance.
     */
    override val authState = auth.authStateUpdates
    override val user: LanviraUser?
        get() = auth.user
    override suspend fun getAuthState() = auth.getAuthState()
    /**
     * Derived from getAuthState rather than the user getter: Authenticated yields its user, and
     * any other state yields null.
     */
    override suspend fun getUser() = getAuthState().let { if (it is AuthState.Authenticated) it.user else null }
    override suspend fun awaitReady() = auth.awaitInitializationComplete()
    override suspend fun hasPersistedAuthCredentials() = auth.hasPersistedAuthCredentials()
    override suspend fun onNetworkRestored() = auth.onNetworkRestored()
    override suspend fun logout() = auth.logout()

    override val sms = auth.sms
    override val email = auth.email
    override val customAuth = auth.customAuth
    override val siwe = auth.siwe
    override val siws = auth.siws
    override val oAuth = auth.oAuth
    override val passkey = auth.passkey

    /**
     * Taken straight from kmpComponent, unlike the auth methods above, which come from
     * lanviraAuth.
     */
    override val mfa: io.lanvira.auth.mfa.LanviraMfa = coreComponent.kmpComponent.lanviraMfa

    init {
        // customAuth is already set here because its property is declared above the init block;
        // with no customAuthConfig, no token provider is installed.
        config.customAuthConfig?.run {
            customAuth.setTokenProvider(tokenProvider)
        }

        // Log initialize event to analytics endpoint
        logSdkInitializeEvent()

        // Set up WebViewHandler lazy delegates for internal APIs
        webViewHandler.lazyInternalAuthManager =
            lazy {
                // webViewHandler is built before coreComponent and passed into it, so these
                // back-references cannot be constructor arguments. Wrapping them in lazy defers
                // reading kmpComponent until the handler first uses them.
                coreComponent.kmpComponent.internalAuthManager
            }
        webViewHandler.lazyMfaManager =
            lazy {
                coreComponent.kmpComponent.mfaManager
            }
        webViewHandler.lazyClientAnalyticsIdRepository =
            lazy {
                coreComponent.kmpComponent.clientAnalyticsIdRepository
            }
    }

    // Send sdk_initialize event to analytics
    private fun logSdkInitializeEvent() {
        // The analytics manager is fetched inside the coroutine, so logging sdk_initialize never
        // blocks construction. Its failure is contained by the supervisor job.
        scope.launch {
            val analyticsManager = coreComponent.kmpComponent.analyticsManager
            analyticsManager.logEvent(AnalyticsEvent.SdkInitialize)
        }
    }
}
