/*
 * Loads the app's configuration through the SDK's own network classes. A Ktor provider comes from
 * NetworkBindings, a client analytics id comes from a DataStore, and a network state manager and
 * KtorWrapper feed RealAppConfigRepository. These tests block the test thread with runBlocking and
 * never drain the main looper.
 */
package io.lanvira

import com.ixmerio.app.BuildConfig
import com.ixmerio.app.auth.safeWalletFailureDiagnostic
import eleven.stubs.Stubs
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraApiException
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.NetworkBindings
import io.lanvira.sdk.internal.LanviraInternal
import io.lanvira.sdk.network.RealNetworkStateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The SDK's network base against the sign-in service's stand-in, wired as the SDK's component wires it.
 */
@RunWith(RobolectricTestRunner::class)
class LanviraServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Logging is off. The app id here only configures the logger, while each load passes its own.
     */
    private val logger = RealLanviraLogger(LanviraLogLevel.NONE, BuildConfig.LANVIRA_APP_ID)

    private fun appConfig(appId: String) = runBlocking {
        // An anonymous object is enough because provideKtorProvider has a body in the interface,
        // so its default wiring is used.
        val ktorProvider = object : NetworkBindings {}.provideKtorProvider(
            LanviraEnvironment.Production, logger, appId, BuildConfig.LANVIRA_CLIENT_ID, context.packageName,
        )
        val clientAnalyticsId = RealClientAnalyticsIdRepository(RealClientAnalyticsIdDataStore(ClientAnalyticsIdDataStoreHolder(context)))
        val network = RealNetworkStateManager(context, LanviraLogLevel.NONE)
        // loadAppConfig returns a Result, so a failed load comes back as a value for the tests to
        // inspect rather than as a thrown exception.
        RealAppConfigRepository(KtorWrapper(LanviraInternal.internalSettings, ktorProvider, clientAnalyticsId, network), appId, logger)
            .loadAppConfig()
    }

    @Before
    fun startStandIns() = Stubs.startAll()

    @Test
    fun readsTheAppsConfig() {
        // The known app id reads back a configuration limited to user-controlled server wallets.
        assertEquals(EmbeddedWalletMode.UserControlledServerWalletsOnly, appConfig(BuildConfig.LANVIRA_APP_ID).getOrThrow().embeddedWalletConfig.mode)
    }

    @Test
    fun anUnknownAppFailsWithTheServicesStatusAndCode() {
        val failure = appConfig("unknown-app").exceptionOrNull() as LanviraApiException
        // An unknown app id fails with the service's error code, parsed from the response body.
        assertEquals("app_not_found", failure.responseBody?.code)
        // The diagnostic text for the failure ends with the HTTP status, 404 here.
        assertEquals(true, safeWalletFailureDiagnostic(failure).endsWith("httpStatus=404"))
    }
}
