/*
 * Wraps the generated KmpAppComponent so Android code builds the whole graph in one call. The
 * private constructor leaves create as the only way in; create hands its fifteen arguments
 * straight to InjectKmpAppComponent, and callers then read the graph's entry points through
 * kmpComponent.
 */
package io.lanvira.sdk.di

import android.content.Context
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.di.InjectKmpAppComponent
import io.lanvira.di.KmpAppComponent
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.webview.WebViewHandler

/**
 * The Android side of the SDK's object graph: it builds the shared component (KmpAppComponent)
 * from the app's settings and the platform handlers LanviraImpl made.
 */
public class LanviraCoreComponent private constructor(
    val kmpComponent: KmpAppComponent,
) {
    public companion object {
        fun create(
            context: Context,
            lanviraAppId: String,
            lanviraAppClientId: String,
            lanviraLogLevel: LanviraLogLevel,
            appBundleIdentifier: String,
            webViewHandler: WebViewHandler,
            passkeyHandler: PasskeyHandler,
            lanviraEnvironment: LanviraEnvironment,
            lanviraInternalSettings: LanviraInternalSettings?,
            networkStateManager: NetworkStateManager,
            pkceHelper: PKCEHelper,
            oAuthHandler: OAuthHandler,
            mfaConfig: MfaConfig?,
            disableAutomaticMigration: Boolean,
            breadcrumbHandler: LanviraBreadcrumbHandler?,
        ): LanviraCoreComponent =
            LanviraCoreComponent(
                InjectKmpAppComponent(
                    context,
                    lanviraAppId,
                    lanviraAppClientId,
                    lanviraLogLevel,
                    appBundleIdentifier,
                    webViewHandler,
                    passkeyHandler,
                    lanviraEnvironment,
                    lanviraInternalSettings,
                    networkStateManager,
                    pkceHelper,
                    oAuthHandler,
                    mfaConfig,
                    disableAutomaticMigration,
                    breadcrumbHandler,
                ),
            )
    }
}
