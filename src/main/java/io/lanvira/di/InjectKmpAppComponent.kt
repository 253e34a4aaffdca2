/*
 * Wires the SDK's object graph for one set of app settings: each property getter builds its object
 * from the constructor arguments and from other getters, so reading a public service such as
 * lanviraAuth pulls in auth, networking, storage, MFA and wallet pieces on demand. Getters whose
 * body runs inside _scoped.get(key) build once per component and return the cached object
 * afterwards. The other getters build a fresh object on every read, though many of those objects
 * hold the cached ones underneath. Getters of type Lazy and the lambda factories put off their
 * reads until first use, so links back to internalAuthManager, mfaManager or lanviraAuth are not
 * followed while those are being built. The wallet factories choose between Wallet API and
 * embedded-wallet page implementations per wallet or per app config.
 */
package io.lanvira.di

import android.content.Context
import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.RealAuthRefreshService
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.RealLanviraUser
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.RealDecodeJwt
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.api.passkey.RealPasskeyMfaRepository
import io.lanvira.auth.mfa.api.sms.RealSmsMfaRepository
import io.lanvira.auth.mfa.api.sms.SmsMfaRepository
import io.lanvira.auth.mfa.api.totp.RealTotpMfaRepository
import io.lanvira.auth.mfa.api.totp.TotpMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.KtorWrapper
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkStateManager
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.EmbeddedWalletRepository
import io.lanvira.wallet.RealEmbeddedWalletManager
import io.lanvira.wallet.RealEmbeddedWalletRepository
import io.lanvira.wallet.UserSignerKeyManager
import io.lanvira.wallet.creation.RealWebViewWalletCreator
import io.lanvira.wallet.creation.WalletCreator
import io.lanvira.wallet.migration.RealWalletMigration
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.nativesigner.NativeUserSigner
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
import io.lanvira.wallet.webview.UserSigner
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.auth.mfa.RealLanviraUserMfa
import io.lanvira.auth.mfa.RealMfaPasskeys
import io.lanvira.auth.mfa.RealMfaPasskeysEnrollment
import io.lanvira.auth.mfa.RealMfaPasskeysVerification
import io.lanvira.auth.mfa.RealMfaSms
import io.lanvira.auth.mfa.RealMfaSmsEnrollment
import io.lanvira.auth.mfa.RealMfaSmsVerification
import io.lanvira.auth.mfa.RealMfaTotp
import io.lanvira.auth.mfa.RealMfaTotpEnrollment
import io.lanvira.auth.mfa.RealMfaTotpVerification
import io.lanvira.wallet.RealEmbeddedEthereumWallet
import io.lanvira.wallet.RealEmbeddedSolanaWallet
import io.lanvira.wallet.creation.WalletCreatorFactory
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.rpc.WalletRpcExecutorFactory
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.appconfig.EmbeddedWalletMode
import io.lanvira.wallet.LanviraStack
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.transactions.RealWalletTransactionService
import io.lanvira.wallet.transactions.WalletTransactionService
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import me.tatarka.inject.internal.LazyMap
import me.tatarka.inject.internal.ScopedComponent

/**
 * The constructor parameters are plain parameters, not properties, and they go unchanged to
 * KmpAppComponent. The getters below therefore read context, lanviraAppId, webViewHandler and the
 * rest as inherited members. The nullable ones (lanviraInternalSettings, mfaConfig,
 * breadcrumbHandler) are handed to their consumers without a null check here.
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
     * Not scoped: every read builds a new RealAuthRepository with a new deserializer and mapper.
     * It also reads ktorWrapper and lanviraLogger, which are new per read, so each login helper
     * and the auth manager hold their own repository over the one cached KtorProvider.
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
     * Each read makes a new KtorWrapper, but the KtorProvider inside is cached under its key. All
     * wrappers therefore share one provider built from environment, logger, app id, client id and
     * bundle identifier, and all receive the same cached analytics-id repository.
     */
    private val ktorWrapper: KtorWrapper
        get() = KtorWrapper(
            lanviraInternalSettings,
            _scoped.get("io.lanvira.network.KtorProvider") {
                // Runs only on the first read of this key; the provider keeps the lanviraLogger
                // instance produced by that first read.
                provideKtorProvider(lanviraEnvironment, lanviraLogger, lanviraAppId, lanviraAppClientId, appBundleIdentifier)
            },
            clientAnalyticsIdRepository,
            networkStateManager,
        )

    /**
     * Three cache levels: the state repository, the AuthSessionDataStore binding and the
     * RealAuthSessionDataStore under it each have their own key, so later reads of any of them
     * reuse the first build.
     */
    private val realInternalAuthStateRepository: RealInternalAuthStateRepository
        get() = _scoped.get("io.lanvira.auth.`internal`.RealInternalAuthStateRepository") {
            RealInternalAuthStateRepository(
                _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStore") {
                    bind(
                        _scoped.get("io.lanvira.auth.persistence.RealAuthSessionDataStore") {
                            // The session store gets the same cached authSessionDataStoreHolder as
                            // RealMfaTokenRepository, so auth sessions and MFA tokens go through
                            // one holder object.
                            RealAuthSessionDataStore(authSessionDataStoreHolder, bind(RealInternalAuthSessionSerializer()))
                        }
                    )
                }
            )
        }

    private val authSessionDataStoreHolder: AuthSessionDataStoreHolder
        get() = _scoped.get("io.lanvira.auth.persistence.AuthSessionDataStoreHolder") {
            // Runs once per component, on whichever of the session store or the MFA token
            // repository is built first.
            providePreferencesDataStore(context)
        }

    /**
     * Not scoped: RealInternalAuthManager and each RealLanviraUser read it separately and get
     * distinct RealWalletMigration objects. Those objects share the cached app config repository
     * and web view connector.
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
            // Cached under the interface key, so the RealAppConfigRepository and the KtorWrapper
            // it holds are built once; walletMigration and every embeddedWalletManager see that
            // instance.
            bind(RealAppConfigRepository(ktorWrapper, lanviraAppId, lanviraLogger))
        }

    /**
     * authStateRepository receives the cached RealInternalAuthStateRepository on every read, but
     * its own result is not cached here.
     */
    private val internalAuthStateRepository: InternalAuthStateRepository
        get() = authStateRepository(realInternalAuthStateRepository)

    private val webViewWalletConnector: WebViewWalletConnector
        get() = _scoped.get("io.lanvira.wallet.webview.WebViewWalletConnector") {
            // Cached, so the migration, the web view RPC executor, the web view creator and every
            // wallet manager talk to one RealWebViewWalletConnector.
            bind(RealWebViewWalletConnector(webViewHandler, lanviraLogger, internalAuthStateRepository))
        }

    /**
     * Each read returns a new Lazy, so the .value cache lasts only for that one Lazy.
     * walletRpcExecutorFactory reads this getter on each call: for a wallet whose lanviraStack is
     * not TEE, every call builds a new web view executor with a new Solana helper and RPC client.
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
     * userSignerRepository and userSignerKeyManager each read the unscoped
     * realUserSignerRepository, so they wrap two different RealUserSignerRepository objects. What
     * they share is the cached key data store holder and TinkDataEncryptor below.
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
                        // Cached under its own key and built from context on first use, so every
                        // key store reads the same holder.
                        provideUserSignerKeyDataStore(context)
                    },
                    bind(
                        _scoped.get("io.lanvira.encryption.TinkDataEncryptor") {
                            // Cached under the concrete TinkDataEncryptor key; bind is applied to
                            // the cached object on each read, and the logger kept is the one from
                            // the first build.
                            TinkDataEncryptor(context, lanviraLogger)
                        }
                    ),
                    lanviraLogger,
                )
            ),
            lanviraLogger,
        )

    /**
     * Wraps the constructor-supplied handler, so .value builds nothing. Its only reader here is
     * RealMfaTokenRepository, which takes a Lazy.
     */
    private val lazyWebViewHandler: Lazy<WebViewHandler>
        get() = lazy { webViewHandler }

    /**
     * bindKeyManager gets its own fresh RealUserSignerRepository, not the one behind
     * userSignerRepository. The SMS, TOTP and passkey enrollments each read this getter and so
     * receive separate instances.
     */
    private val userSignerKeyManager: UserSignerKeyManager
        get() = bindKeyManager(realUserSignerRepository)

    /**
     * Built anew per read; RealLanviraUser receives it inside lazy, so it is only built once that
     * user first needs it.
     */
    private val jsonCanonicalizer: JsonCanonicalizer
        get() = bind(RealJsonCanonicalizer())

    private val lazyWalletCreator: Lazy<WalletCreator>
        get() = lazy {
            // Read by walletCreatorFactory for every embedded-wallet mode except
            // UserControlledServerWalletsOnly. Like lazyWalletRpcExecutor, each read is a new
            // Lazy, so each such factory call builds a new creator.
            bind(RealWebViewWalletCreator(webViewHandler, lanviraLogger, webViewWalletConnector))
        }

    private val embeddedWalletRepository: EmbeddedWalletRepository
        get() = _scoped.get("io.lanvira.wallet.EmbeddedWalletRepository") {
            // Cached, one per component; the wallet managers built per read all share this
            // repository.
            bind(RealEmbeddedWalletRepository(ktorWrapper, lanviraLogger, lanviraAppId))
        }

    /**
     * The three MFA API repositories are unscoped. lazyLanviraUserMfa reads each of them three
     * times (for enrollment, verification and the channel object), so one LanviraUserMfa holds
     * three SMS, three TOTP and three passkey repositories over the shared provider.
     */
    private val totpMfaRepository: TotpMfaRepository
        get() = bind(RealTotpMfaRepository(ktorWrapper))

    private val smsMfaRepository: SmsMfaRepository
        get() = bind(RealSmsMfaRepository(ktorWrapper))

    private val passkeyMfaRepository: PasskeyMfaRepository
        get() = bind(RealPasskeyMfaRepository(ktorWrapper))

    /**
     * internalAuthManager is read only inside the lazy block. mfaManager and mfaTokenRepository
     * can thus be constructed before the internal auth manager exists and reach it on their first
     * .value.
     */
    private val lazyInternalAuthManager: Lazy<InternalAuthManager>
        get() = lazy { internalAuthManager }

    /**
     * Lets login, MFA and signer objects hold the MFA manager without building it during their own
     * construction.
     */
    private val lazyMfaManager: Lazy<MfaManager>
        get() = lazy { mfaManager }

  // Factory methods for MFA, auth, analytics, logging and breadcrumbs; each one binds a
  // concrete implementation and returns it. Scoped instances are cached in _scoped by key.

  public override val mfaManager: MfaManager
    get() = bind(_scoped.get("io.lanvira.auth.mfa.RealMfaManager") {
      // Cached under the RealMfaManager key, while the outer bind runs again on each read of
      // mfaManager. A null mfaConfig is passed on as the initial config, and the token repository
      // arrives as a fresh lazy, read only when the manager first needs it.
      RealMfaManager(
        initialMfaConfig = mfaConfig,
        lanviraLogger = lanviraLogger,
        lazyInternalAuthManager = lazyInternalAuthManager,
        lazyMfaTokenRepository = lazy { mfaTokenRepository },
      )
    })

  public override val mfaTokenRepository: MfaTokenRepository
    get() = _scoped.get("io.lanvira.auth.mfa.storage.MfaTokenRepository") {
      // Two keys: the outer one caches the bound result and the inner one the
      // RealMfaTokenRepository, so after the first read both return what was built then.
      bind(_scoped.get("io.lanvira.auth.mfa.storage.RealMfaTokenRepository") {
        // Takes the internal auth manager lazily, so building the token repository does not build
        // internalAuthManager.
        RealMfaTokenRepository(
          authSessionDataStoreHolder = authSessionDataStoreHolder,
          lazyWebViewHandler = lazyWebViewHandler,
          lazyInternalAuthManager = lazyInternalAuthManager,
        )
      })
    }

  /**
   * Not scoped: every read builds a new RealLanviraAuth and new login helpers. The MFA token
   * repository and analytics-id repository they receive are still the shared cached ones.
   */
  public override val lanviraAuth: LanviraAuth
    get() = bind(RealLanviraAuth(
      internalAuthStateRepository = internalAuthStateRepository,
      internalAuthManager = internalAuthManager,
      clientAnalyticsIdRepository = clientAnalyticsIdRepository,
      lanviraLogger = lanviraLogger,
      mfaTokenRepository = mfaTokenRepository,
      sms = bind(RealLoginWithSms(
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        lanviraLogger = lanviraLogger,
      )),
      email = bind(RealLoginWithEmail(
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        lanviraLogger = lanviraLogger,
      )),
      customAuth = bind(RealLoginWithCustomAuth(internalAuthManager = internalAuthManager)),
      siwe = bind(RealLoginWithSiwe(
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        lanviraLogger = lanviraLogger,
      )),
      siws = bind(RealLoginWithSiws(
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        lanviraLogger = lanviraLogger,
      )),
      oAuth = bind(RealLoginWithOAuth(
        oAuthHandler = oAuthHandler,
        pkceHelper = pkceHelper,
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        lanviraLogger = lanviraLogger,
      )),
      passkey = bind(RealLoginWithPasskey(
        authRepository = authRepository,
        internalAuthManager = internalAuthManager,
        passkeyHandler = passkeyHandler,
        lanviraLogger = lanviraLogger,
        lazyMfaManager = lazyMfaManager,
        mfaTokenRepository = mfaTokenRepository,
      )),
      userSignerKeyManager = userSignerKeyManager,
    ))

  /**
   * New wrapper per read that holds only a Lazy of the MFA manager, so constructing it does not
   * build RealMfaManager.
   */
  public override val lanviraMfa: LanviraMfa
    get() = bind(RealLanviraMfa(lazyMfaManager = lazyMfaManager))

  /**
   * Not scoped: every read makes a new logger with the same level and app id. Many getters read
   * it, so logger instances differ while their settings match.
   */
  public override val lanviraLogger: LanviraLogger
    get() = bind(RealLanviraLogger(
      level = lanviraLogLevel,
      appId = lanviraAppId,
    ))

  public override val analyticsManager: AnalyticsManager
    get() = _scoped.get("io.lanvira.analytics.AnalyticsManager") {
      // Cached together with the analytics repository inside it. That repository is built once,
      // with one KtorWrapper and the shared analytics-id repository.
      bind(RealAnalyticsManager(analyticsRepository = bind(RealAnalyticsRepository(
        ktorWrapper = ktorWrapper,
        lanviraLogger = lanviraLogger,
        clientAnalyticsIdRepository = clientAnalyticsIdRepository,
      ))))
    }

  public override val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
    get() = _scoped.get("io.lanvira.analytics.ClientAnalyticsIdRepository") {
      // Three nested keys (repository, data store, holder). ktorWrapper reads this getter on every
      // build, so all network wrappers share one RealClientAnalyticsIdRepository and one data
      // store.
      bind(RealClientAnalyticsIdRepository(clientAnalyticsIdDataStore = bind(_scoped.get(
          "io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore") {
        RealClientAnalyticsIdDataStore(clientAnalyticsIdDataStoreHolder = _scoped.get(
            "io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder") {
          // Runs on the first read that finds the holder key missing.
          provideClientAnalyticsIdDataStore(context = context)
        })
      })))
    }

  /**
   * New emitter per read; a null breadcrumbHandler is passed through without a check here.
   */
  public override val breadcrumbEmitter: BreadcrumbEmitter
    get() = bind(RealBreadcrumbEmitter(
      breadcrumbHandler = breadcrumbHandler,
      lanviraLogger = lanviraLogger,
    ))

    /**
     * One per component: it holds the session, so every reader gets the instance cached under this
     * key. It makes the session's LanviraUser itself, through lanviraUserCreator.
     */
    override val internalAuthManager: InternalAuthManager
        get() = _scoped.get("io.lanvira.auth.`internal`.InternalAuthManager") {
            // The walletMigration and breadcrumbEmitter read here are new instances. The trailing
            // lambda takes the manager as a parameter that shadows the getter, so building a user
            // does not re-enter this _scoped.get while the entry is still being created. Each call
            // of the lambda builds a new RealLanviraUser.
            bind(
                RealInternalAuthManager(
                    authRepository,
                    internalAuthStateRepository,
                    lanviraLogger,
                    bind(RealDecodeJwt()),
                    bind(RealAuthRefreshService(authRepository, lanviraLogger)),
                    networkStateManager,
                    disableAutomaticMigration,
                    walletMigration,
                    breadcrumbEmitter,
                ) { internalAuthManager ->
                    bind(
                        RealLanviraUser(
                            internalAuthManager,
                            embeddedEthereumWalletFactory,
                            embeddedSolanaWalletFactory,
                            embeddedWalletManager,
                            walletMigration,
                            lanviraLogger,
                            lazyLanviraUserMfa,
                            lazyUserSigner,
                            lazy { jsonCanonicalizer },
                        )
                    )
                }
            )
        }

    /**
     * Not scoped: each call of the Ethereum or Solana wallet factory reads this getter and builds
     * a new manager, while the connector, app config repository and embedded wallet repository it
     * holds are the cached ones. It takes lanviraAuth lazily, because lanviraAuth reads
     * internalAuthManager, whose users need this manager.
     */
    private val embeddedWalletManager: EmbeddedWalletManager
        get() = bind(
            RealEmbeddedWalletManager(
                lanviraLogger,
                internalAuthStateRepository,
                webViewWalletConnector,
                walletRpcExecutorFactory,
                lazyLanviraAuth,
                appConfigRepository,
                walletCreatorFactory,
                embeddedWalletRepository,
                breadcrumbEmitter,
            )
        )

    /**
     * New Lazy per read. The RealLanviraAuth behind it is built on the first .value and is a
     * different object from the ones other reads of lanviraAuth return.
     */
    private val lazyLanviraAuth: Lazy<LanviraAuth>
        get() = lazy { lanviraAuth }

    /**
     * Signs Wallet API requests with the key that wallets/authenticate hands out
     * (userSignerRepository).
     */
    private val lazyUserSigner: Lazy<UserSigner>
        get() = lazy { bind(NativeUserSigner(userSignerRepository, lanviraAuth, mfaManager, lanviraLogger)) }

    /**
     * A wallet's calls run where its key is: the Wallet API for a TEE wallet, else the
     * embedded-wallet page (lazyWalletRpcExecutor).
     */
    private val walletRpcExecutorFactory: WalletRpcExecutorFactory
        get() = WalletRpcExecutorFactory { details ->
            if (details.lanviraStack == LanviraStack.TEE) bind(RealWalletApiRpcExecutor(walletApiRepository)) else lazyWalletRpcExecutor.value
        }

    /**
     * The app config's embedded-wallet mode picks the creator: the Wallet API for server wallets,
     * else the embedded-wallet page.
     */
    private val walletCreatorFactory: WalletCreatorFactory
        get() = WalletCreatorFactory { config ->
            if (config.mode == EmbeddedWalletMode.UserControlledServerWalletsOnly) bind(RealWalletApiWalletCreator(walletApiRepository, lanviraLogger))
            else lazyWalletCreator.value
        }

    /**
     * Wallet API calls that change a wallet or use its key are signed by the user signer.
     */
    private val walletApiRepository: WalletApiRepository
        get() = bind(RealWalletApiRepository(ktorWrapper, lazyUserSigner.value, lanviraAppId, lanviraEnvironment, jsonCanonicalizer))

    /**
     * walletApiRepository is wrapped in lazy because reading it reads lazyUserSigner.value at
     * once. That builds a NativeUserSigner, which reads lanviraAuth and mfaManager, and the lazy
     * puts this off until the service first uses the repository.
     */
    private val walletTransactionService: WalletTransactionService
        get() = bind(RealWalletTransactionService(lazy { walletApiRepository }, lazyLanviraAuth, lanviraLogger))

    /**
     * Each call gets a wallet with its own new embedded wallet manager and transaction service,
     * built from the given details.
     */
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory
        get() = EmbeddedEthereumWalletFactory { details -> RealEmbeddedEthereumWallet(details, embeddedWalletManager, walletTransactionService) }

    /**
     * Same as the Ethereum factory: a new manager and transaction service for each Solana wallet
     * built.
     */
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory
        get() = EmbeddedSolanaWalletFactory { details -> RealEmbeddedSolanaWallet(details, embeddedWalletManager, walletTransactionService) }

    /**
     * Each read returns a new Lazy; the user's MFA objects share the cached MFA manager and token
     * repository.
     */
    private val lazyLanviraUserMfa: Lazy<LanviraUserMfa>
        get() = lazy {
            // The three channels share one layout: an enrollment object and a verification object,
            // then the channel's own dependencies. Passkey verification also gets passkeyHandler,
            // and passkey enrollment gets no lazy MFA manager, unlike SMS and TOTP. Every part
            // reads the cached internalAuthManager, so all of them act on one session.
            RealLanviraUserMfa(
                sms = RealMfaSms(
                    RealMfaSmsEnrollment(internalAuthManager, smsMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger, lazyMfaManager),
                    RealMfaSmsVerification(internalAuthManager, smsMfaRepository, mfaTokenRepository, lanviraLogger),
                    internalAuthManager, smsMfaRepository, mfaTokenRepository, lanviraLogger, lazyMfaManager,
                ),
                totp = RealMfaTotp(
                    RealMfaTotpEnrollment(internalAuthManager, totpMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger, lazyMfaManager),
                    RealMfaTotpVerification(internalAuthManager, totpMfaRepository, mfaTokenRepository, lanviraLogger),
                    internalAuthManager, totpMfaRepository, mfaTokenRepository, lanviraLogger, lazyMfaManager,
                ),
                passkeys = RealMfaPasskeys(
                    RealMfaPasskeysEnrollment(internalAuthManager, passkeyMfaRepository, mfaTokenRepository, userSignerKeyManager, lanviraLogger),
                    RealMfaPasskeysVerification(internalAuthManager, passkeyMfaRepository, mfaTokenRepository, passkeyHandler, lanviraLogger),
                    internalAuthManager, passkeyMfaRepository, mfaTokenRepository, lanviraLogger, lazyMfaManager,
                ),
            )
        }
}

