/*
 * Declares the SDK's dependency graph for kotlin-inject. Constructor values marked @get:Provides
 * become bindings, and each @Provides function below maps an interface to the class behind it. The
 * generated InjectKmpAppComponent implements the abstract entry points by building each requested
 * object from those bindings. A Real class is built through its own injected constructor, whose
 * parameters resolve the same way: RealBreadcrumbEmitter gets the nullable breadcrumbHandler from
 * this constructor and its LanviraLogger from the RealLanviraLogger bind. Types under @KmpAppScope
 * are made once per component; any other type is made anew wherever it is injected.
 */
package io.lanvira.di

import android.content.Context
import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.AnalyticsRepository
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStore
import io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.appconfig.AppConfigRepository
import io.lanvira.appconfig.RealAppConfigRepository
import io.lanvira.auth.AuthRefreshService
import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.RealAuthRefreshService
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.RealLanviraUser
import io.lanvira.auth.customAuth.LoginWithCustomAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.LoginWithEmail
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalAuthStateRepository
import io.lanvira.auth.internal.RealAuthRepository
import io.lanvira.auth.internal.RealInternalAuthManager
import io.lanvira.auth.internal.RealInternalAuthStateRepository
import io.lanvira.auth.jwt.DecodeJwt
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
import io.lanvira.auth.oAuth.LoginWithOAuth
import io.lanvira.auth.oAuth.OAuthHandler
import io.lanvira.auth.oAuth.PKCEHelper
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.LoginWithPasskey
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.persistence.AuthSessionDataStore
import io.lanvira.auth.persistence.AuthSessionDataStoreHolder
import io.lanvira.auth.persistence.RealAuthSessionDataStore
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.RealAuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.InternalAuthSessionSerializer
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.session.internal.RealInternalAuthSessionSerializer
import io.lanvira.auth.session.internal.RealMapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.auth.siwe.LoginWithSiwe
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.LoginWithSiws
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.LoginWithSms
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.LanviraBreadcrumbHandler
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.encryption.DataEncryptor
import io.lanvira.encryption.TinkDataEncryptor
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import io.lanvira.network.LanviraEnvironment
import io.lanvira.network.LanviraInternalSettings
import io.lanvira.network.NetworkBindings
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
import io.lanvira.wallet.nativesigner.HpkeDecryptor
import io.lanvira.wallet.nativesigner.NativeUserSigner
import io.lanvira.wallet.nativesigner.RealHpkeDecryptor
import io.lanvira.wallet.nativesigner.RealUserSignerKeyStore
import io.lanvira.wallet.nativesigner.RealUserSignerRepository
import io.lanvira.wallet.nativesigner.RealWalletAuthenticateApi
import io.lanvira.wallet.nativesigner.UserSignerKeyDataStoreHolder
import io.lanvira.wallet.nativesigner.UserSignerKeyStore
import io.lanvira.wallet.nativesigner.UserSignerRepository
import io.lanvira.wallet.nativesigner.WalletAuthenticateApi
import io.lanvira.wallet.creation.RealWalletApiWalletCreator
import io.lanvira.wallet.rpc.RealWalletApiRpcExecutor
import io.lanvira.wallet.rpc.WalletRpcExecutor
import io.lanvira.wallet.transactions.RealWalletTransactionService
import io.lanvira.wallet.transactions.WalletTransactionService
import io.lanvira.wallet.walletApi.RealWalletApiRepository
import io.lanvira.wallet.walletApi.WalletApiRepository
import io.lanvira.wallet.solana.RealSolanaRpcClient
import io.lanvira.wallet.solana.RealSolanaTransactionHelper
import io.lanvira.wallet.solana.SolanaRpcClient
import io.lanvira.wallet.solana.SolanaTransactionHelper
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.RealJsonCanonicalizer
import io.lanvira.wallet.webview.RealWebViewWalletConnector
import io.lanvira.wallet.webview.RealWebViewWalletRpcExecutor
import io.lanvira.wallet.webview.UserSigner
import io.lanvira.wallet.webview.WebViewHandler
import io.lanvira.wallet.webview.WebViewWalletConnector
import me.tatarka.inject.annotations.Component
import me.tatarka.inject.annotations.Provides

/**
 * The SDK's object graph (kotlin-inject): the app's settings and platform handlers come in through
 * the constructor, each Real class is bound to its interface here, and InjectKmpAppComponent is the
 * generated wiring.
 */
@KmpAppScope
@Component
public abstract class KmpAppComponent(
    @get:Provides protected val context: Context,
    @get:Provides protected val lanviraAppId: String,
    protected val lanviraAppClientId: String,
    @get:Provides protected val lanviraLogLevel: LanviraLogLevel,
    protected val appBundleIdentifier: String,
    @get:Provides protected val webViewHandler: WebViewHandler,
    @get:Provides protected val passkeyHandler: PasskeyHandler,
    @get:Provides protected val lanviraEnvironment: LanviraEnvironment,
    @get:Provides protected val lanviraInternalSettings: LanviraInternalSettings?,
    @get:Provides protected val networkStateManager: NetworkStateManager,
    @get:Provides protected val pkceHelper: PKCEHelper,
    @get:Provides protected val oAuthHandler: OAuthHandler,
    @get:Provides protected val mfaConfig: MfaConfig?,
    @get:Provides protected val disableAutomaticMigration: Boolean,
    @get:Provides protected val breadcrumbHandler: LanviraBreadcrumbHandler?,
) : NetworkBindings {
    abstract val mfaManager: MfaManager
    abstract val mfaTokenRepository: MfaTokenRepository
    abstract val lanviraAuth: LanviraAuth
    abstract val lanviraMfa: LanviraMfa
    abstract val lanviraLogger: LanviraLogger
    abstract val analyticsManager: AnalyticsManager
    abstract val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
    abstract val breadcrumbEmitter: BreadcrumbEmitter
    abstract val internalAuthManager: InternalAuthManager

    /**
     * Each bind takes the Real class, which kotlin-inject builds with its injected constructor,
     * and returns it as its interface, so dependants name only the interface and swapping an
     * implementation means changing this parameter type. Kotlin accepts the shared name bind
     * because every overload's parameter type differs.
     */
    @Provides internal fun bind(it: RealAuthRepository): AuthRepository = it

    @Provides internal fun bind(it: RealAuthSessionResponseDeserializer): AuthSessionResponseDeserializer = it

    @Provides internal fun bind(it: RealMapRawAuthSessionResponseToAuthSessionResponse): MapRawAuthSessionResponseToAuthSessionResponse = it

    @Provides internal fun bind(it: RealAuthSessionDataStore): AuthSessionDataStore = it

    @Provides internal fun bind(it: RealInternalAuthSessionSerializer): InternalAuthSessionSerializer = it

    @Provides internal fun authStateRepository(it: RealInternalAuthStateRepository): InternalAuthStateRepository = it

    /**
     * Serves both the internalAuthManager entry point above and every class that injects
     * InternalAuthManager.
     */
    @Provides internal fun bind(it: RealInternalAuthManager): InternalAuthManager = it

    @Provides internal fun bind(it: RealDecodeJwt): DecodeJwt = it

    @Provides internal fun bind(it: RealAuthRefreshService): AuthRefreshService = it

    @Provides internal fun bind(it: RealLanviraAuth): LanviraAuth = it

    /**
     * LanviraUser is unscoped here, so every class that injects it receives its own
     * RealLanviraUser unless that class's declaration carries a scope.
     */
    @Provides internal fun bind(it: RealLanviraUser): LanviraUser = it

    @Provides internal fun bind(it: RealLoginWithSms): LoginWithSms = it

    @Provides internal fun bind(it: RealLoginWithEmail): LoginWithEmail = it

    @Provides internal fun bind(it: RealLoginWithCustomAuth): LoginWithCustomAuth = it

    @Provides internal fun bind(it: RealLoginWithSiwe): LoginWithSiwe = it

    @Provides internal fun bind(it: RealLoginWithSiws): LoginWithSiws = it

    @Provides internal fun bind(it: RealLoginWithOAuth): LoginWithOAuth = it

    @Provides internal fun bind(it: RealLoginWithPasskey): LoginWithPasskey = it

    /**
     * Backs the mfaManager entry point, as the two binds after it back mfaTokenRepository and
     * lanviraMfa.
     */
    @Provides internal fun bind(it: RealMfaManager): MfaManager = it

    @Provides internal fun bind(it: RealMfaTokenRepository): MfaTokenRepository = it

    @Provides internal fun bind(it: RealLanviraMfa): LanviraMfa = it

    @Provides internal fun bind(it: RealTotpMfaRepository): TotpMfaRepository = it

    @Provides internal fun bind(it: RealSmsMfaRepository): SmsMfaRepository = it

    @Provides internal fun bind(it: RealPasskeyMfaRepository): PasskeyMfaRepository = it

    /**
     * Every LanviraLogger in the graph, including the one RealBreadcrumbEmitter writes breadcrumbs
     * to, comes from this binding.
     */
    @Provides internal fun bind(it: RealLanviraLogger): LanviraLogger = it

    @Provides internal fun bind(it: RealAnalyticsManager): AnalyticsManager = it

    @Provides internal fun bind(it: RealAnalyticsRepository): AnalyticsRepository = it

    /**
     * Backs the clientAnalyticsIdRepository entry point as well as any class injecting
     * ClientAnalyticsIdRepository.
     */
    @Provides internal fun bind(it: RealClientAnalyticsIdRepository): ClientAnalyticsIdRepository = it

    @Provides internal fun bind(it: RealClientAnalyticsIdDataStore): ClientAnalyticsIdDataStore = it

    /**
     * RealBreadcrumbEmitter takes the nullable breadcrumbHandler the component was built with;
     * when the app gave none, the provided value is null and emit only logs the breadcrumb.
     */
    @Provides internal fun bind(it: RealBreadcrumbEmitter): BreadcrumbEmitter = it

    @Provides internal fun bind(it: RealAppConfigRepository): AppConfigRepository = it

    @Provides internal fun bind(it: RealWalletMigration): WalletMigration = it

    @Provides internal fun bind(it: RealWebViewWalletConnector): WebViewWalletConnector = it

    internal fun bind(it: RealWebViewWalletRpcExecutor): WalletRpcExecutor = it

    internal fun bind(it: RealWebViewWalletCreator): WalletCreator = it

    @Provides internal fun bind(it: RealEmbeddedWalletManager): EmbeddedWalletManager = it

    @Provides internal fun bind(it: RealWalletApiRepository): WalletApiRepository = it

    /**
     * Wherever WalletRpcExecutor is injected, the graph supplies RealWalletApiRpcExecutor through
     * this provider.
     */
    @Provides internal fun bind(it: RealWalletApiRpcExecutor): WalletRpcExecutor = it

    @Provides internal fun bind(it: RealWalletApiWalletCreator): WalletCreator = it

    @Provides internal fun bind(it: RealWalletTransactionService): WalletTransactionService = it

    @Provides internal fun bind(it: RealEmbeddedWalletRepository): EmbeddedWalletRepository = it

    @Provides internal fun bind(it: RealSolanaTransactionHelper): SolanaTransactionHelper = it

    @Provides internal fun bind(it: RealSolanaRpcClient): SolanaRpcClient = it

    @Provides internal fun bind(it: RealUserSignerRepository): UserSignerRepository = it

    /**
     * A second name is needed because this takes the same parameter type as the bind above, and
     * Kotlin rejects two functions that differ only in return type. Both interfaces are served by
     * RealUserSignerRepository, but through separate provider calls, so they share one object only
     * if that class is scoped.
     */
    @Provides internal fun bindKeyManager(it: RealUserSignerRepository): UserSignerKeyManager = it

    @Provides internal fun bind(it: RealWalletAuthenticateApi): WalletAuthenticateApi = it

    @Provides internal fun bind(it: RealHpkeDecryptor): HpkeDecryptor = it

    @Provides internal fun bind(it: RealUserSignerKeyStore): UserSignerKeyStore = it

    /**
     * Every DataEncryptor injected in the graph is a TinkDataEncryptor.
     */
    @Provides internal fun bind(it: TinkDataEncryptor): DataEncryptor = it

    @Provides internal fun bind(it: RealJsonCanonicalizer): JsonCanonicalizer = it

    /**
     * The UserSigner interface lives in the webview package, yet the graph supplies the native
     * signer for it.
     */
    @Provides internal fun bind(it: NativeUserSigner): UserSigner = it

    /**
     * Scoped, so the component creates this holder at most once and every class that injects
     * AuthSessionDataStoreHolder shares it; the Context comes from the component's own provided
     * context. A second component built in the same process gets its own holder.
     */
    @Provides
    @KmpAppScope
    internal fun providePreferencesDataStore(context: Context): AuthSessionDataStoreHolder = AuthSessionDataStoreHolder(context)

    /**
     * Same rule for the user signer key holder: one per component, made from the provided Context.
     */
    @Provides
    @KmpAppScope
    internal fun provideUserSignerKeyDataStore(context: Context): UserSignerKeyDataStoreHolder = UserSignerKeyDataStoreHolder(context)

    /**
     * Same rule for the client analytics id holder; without the scope, each injection would make a
     * fresh holder over the same Context.
     */
    @Provides
    @KmpAppScope
    internal fun provideClientAnalyticsIdDataStore(context: Context): ClientAnalyticsIdDataStoreHolder = ClientAnalyticsIdDataStoreHolder(context)
}
