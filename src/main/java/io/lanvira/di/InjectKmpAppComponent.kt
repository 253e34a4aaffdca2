package io.lanvira.di

import android.content.Context
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.KtorWrapper
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.wallet.EmbeddedWalletRepository
import io.lanvira.wallet.RealEmbeddedWalletRepository
import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.RealUserSignerRepository
import io.lanvira.wallet.nativesigner.RealWalletAuthenticateApi
import io.lanvira.wallet.nativesigner.UserSignerRepository
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.solana.RealSolanaRpcClient
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

/**
 * Wires the app's dependencies. A property without a _scoped lookup builds a fresh object on every
 * read. Only _scoped entries are shared for the life of this component.
 */
public class InjectKmpAppComponent(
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
) : KmpAppComponent(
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
), ScopedComponent {
    // Holds the scoped singletons, keyed by type name
    override val _scoped: LazyMap = LazyMap()

    /**
     * A new RealAuthRepository is built on each read, and it gets its own fresh KtorWrapper.
     */
    private val authRepository: AuthRepository
        get() = bind(
            RealAuthRepository(
                ktorWrapper,
                lanviraLogger,
                bind(RealAuthSessionResponseDeserializer()),
                bind(RealMapRawAuthSessionResponseToAuthSessionResponse(lanviraLogger)),
            )
        )

    /**
     * Each read creates a new KtorWrapper. They all share one KtorProvider, because it is cached
     * under the key below.
     */
    private val ktorWrapper: KtorWrapper
        get() = KtorWrapper(
            lanviraInternalSettings,
            _scoped.get("io.lanvira.network.KtorProvider") {
                // This runs only for the first lookup of the "KtorProvider" key. Renaming the key
                // string would create a second, separate provider.
                provideKtorProvider(lanviraEnvironment, lanviraLogger, lanviraAppId, lanviraAppClientId, appBundleIdentifier)
            },
            clientAnalyticsIdRepository,
            networkStateManager,
        )

    /**
     * The outer key caches the whole chain. The inner keys also let the data store be reached on
     * its own key without building a duplicate.
     */
    private val realInternalAuthStateRepository: RealInternalAuthStateRepository
        get() = _scoped.get("io.lanvira.auth.`internal`.RealInternalAuthStateRepository") {
            // The data store's key string keeps the backticks around internal. A lookup must match
            // it exactly to hit the same entry.
            RealInternalAuthStateRepository(
                _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStore") {
                    bind(
                        _scoped.get("io.lanvira.auth.persistence.RealAuthSessionDataStore") {
                            RealAuthSessionDataStore(authSessionDataStoreHolder, bind(RealInternalAuthSessionSerializer()))
                        }
                    )
                }
            )
        }

    /**
     * Caching the holder means every repository in this component reads and writes one preferences
     * store for this context.
     */
    private val authSessionDataStoreHolder: AuthSessionDataStoreHolder
        get() = _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStoreHolder") {
            providePreferencesDataStore(context)
        }

    /**
     * This is unscoped, so every read builds a new migration. Its dependencies either come from
     * _scoped entries or are rebuilt each time.
     */
    private val walletMigration: WalletMigration
        get() = bind(
            RealWalletMigration(
                appConfigRepository,
                lanviraLogger,
                internalAuthStateRepository,
                webViewHandler,
                webViewWalletConnector,
                breadcrumbEmitter,
            )
        )

    private val appConfigRepository: AppConfigRepository
        get() = _scoped.get("io.lanvira.appconfig.AppConfigRepository") {
            bind(RealAppConfigRepository(ktorWrapper, lanviraAppId, lanviraLogger))
        }

    /**
     * authStateRepository is called on every read, but it is always given the same cached
     * RealInternalAuthStateRepository.
     */
    private val internalAuthStateRepository: InternalAuthStateRepository
        get() = authStateRepository(realInternalAuthStateRepository)

    private val webViewWalletConnector: WebViewWalletConnector
        get() = _scoped.get("io.lanvira.wallet.webview.WebViewWalletConnector") {
            bind(RealWebViewWalletConnector(webViewHandler, lanviraLogger, internalAuthStateRepository))
        }

    /**
     * Each read returns a new Lazy. The executor is cached only inside that one Lazy instance, not
     * across reads.
     */
    private val lazyWalletRpcExecutor: Lazy<WalletRpcExecutor>
        get() = lazy {
            bind(
                RealWebViewWalletRpcExecutor(
                    webViewWalletConnector,
                    webViewHandler,
                    lanviraLogger,
                    bind(RealSolanaTransactionHelper(lanviraLogger)),
                    bind(RealSolanaRpcClient(ktorWrapper, lanviraLogger)),
                )
            )
        }

    /**
     * realUserSignerRepository is unscoped. So this and userSignerKeyManager each wrap a separate
     * RealUserSignerRepository instance.
     */
    private val userSignerRepository: UserSignerRepository
        get() = bind(realUserSignerRepository)

    private val realUserSignerRepository: RealUserSignerRepository
        get() = RealUserSignerRepository(
            bind(RealWalletAuthenticateApi(ktorWrapper, lanviraEnvironment)),
            bind(RealHpkeDecryptor()),
            bind(
                RealUserSignerKeyStore(
                    _scoped.get("io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreHolder") {
                        // The key store holder and encryptor are cached. Separate signer
                        // repositories built from this getter still share one key store file and
                        // one encryptor.
                        provideUserSignerKeyDataStore(context)
                    },
                    bind(
                        _scoped.get("io.lanvira.encryption.TinkDataEncryptor") {
                            TinkDataEncryptor(context, lanviraLogger)
                        }
                    ),
                    lanviraLogger,
                )
            ),
            lanviraLogger,
        )

    /**
     * The handler is already held, so this Lazy only adapts it to the Lazy<WebViewHandler> type.
     */
    private val lazyWebViewHandler: Lazy<WebViewHandler>
        get() = lazy { webViewHandler }

    private val userSignerKeyManager: UserSignerKeyManager
        get() = bindKeyManager(realUserSignerRepository)

    private val jsonCanonicalizer: JsonCanonicalizer
        get() = bind(RealJsonCanonicalizer())

    private val lazyWalletCreator: Lazy<WalletCreator>
        get() = lazy {
            bind(RealWebViewWalletCreator(webViewHandler, lanviraLogger, webViewWalletConnector))
        }

    private val embeddedWalletRepository: EmbeddedWalletRepository
        get() = _scoped.get("io.lanvira.wallet.EmbeddedWalletRepository") {
            bind(RealEmbeddedWalletRepository(ktorWrapper, lanviraLogger, lanviraAppId))
        }

    private val totpMfaRepository: TotpMfaRepository
        get() = bind(RealTotpMfaRepository(ktorWrapper))

    private val smsMfaRepository: SmsMfaRepository
        get() = bind(RealSmsMfaRepository(ktorWrapper))

    private val passkeyMfaRepository: PasskeyMfaRepository
        get() = bind(RealPasskeyMfaRepository(ktorWrapper))

    /**
     * This defers reading internalAuthManager until the Lazy value is first used. That breaks any
     * construction-time dependency on it.
     */
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>
        get() = lazy { internalAuthManager }

    private val lazyMfaManager: Lazy<MfaManager>
        get() = lazy { mfaManager }
}
