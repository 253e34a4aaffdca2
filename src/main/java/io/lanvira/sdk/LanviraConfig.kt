package io.lanvira.sdk

import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkStateManager

/**
 * Settings read once by LanviraImpl at construction. An appId listed in stagingAppIds selects
 * staging, and LanviraLogLevel.NONE silences the notice logged when a custom network manager is
 * supplied.
 */
data class LanviraConfig(
    val appId: String,
    val appClientId: String,
    val logLevel: LanviraLogLevel,
    val customAuthConfig: LoginWithCustomAuthConfig? = null,
    val mfaConfig: MfaConfig? = null,
    /**
     * When true, disables automatic migration of authentication state.
     */
    val disableAutomaticMigration: Boolean = false,
    /**
     * Optional custom network state manager. When provided, the SDK will use this implementation
     * instead of its internal [RealNetworkStateManager].
     *
     * Default (null): the SDK creates its own monitor.
     */
    val networkStateManager: NetworkStateManager? = null,
    /**
     * Optional breadcrumb handler, passed on to the SDK's core component.
     *
     * Default (null): no handler is set.
     */
    val breadcrumbHandler: LanviraBreadcrumbHandler? = null
)
