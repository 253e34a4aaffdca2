package io.lanvira.di

import io.lanvira.analytics.AnalyticsManager
import io.lanvira.analytics.ClientAnalyticsIdRepository
import io.lanvira.analytics.RealAnalyticsManager
import io.lanvira.analytics.RealAnalyticsRepository
import io.lanvira.analytics.RealClientAnalyticsIdRepository
import io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore
import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.RealLanviraAuth
import io.lanvira.auth.customAuth.RealLoginWithCustomAuth
import io.lanvira.auth.email.RealLoginWithEmail
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.LanviraMfa
import io.lanvira.auth.mfa.RealMfaManager
import io.lanvira.auth.mfa.RealLanviraMfa
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.storage.RealMfaTokenRepository
import io.lanvira.auth.oAuth.RealLoginWithOAuth
import io.lanvira.auth.passkey.RealLoginWithPasskey
import io.lanvira.auth.siwe.RealLoginWithSiwe
import io.lanvira.auth.siws.RealLoginWithSiws
import io.lanvira.auth.sms.RealLoginWithSms
import io.lanvira.breadcrumbs.BreadcrumbEmitter
import io.lanvira.breadcrumbs.RealBreadcrumbEmitter
import io.lanvira.logging.LanviraLogger
import io.lanvira.logging.RealLanviraLogger
import me.tatarka.inject.internal.ScopedComponent

// Factory methods for MFA, auth, analytics, logging and breadcrumbs; each one binds a
// concrete implementation and returns it. Scoped instances are cached in _scoped by key.
public class InjectKmpAppComponent internal constructor(): KmpAppComponent(), ScopedComponent {
  public override val mfaManager: MfaManager
    get() = bind(_scoped.get("io.lanvira.auth.mfa.RealMfaManager") {
      // The token repository is wrapped in lazy, so it is not resolved until the manager first
      // uses it. The manager itself is cached and built only once.
      RealMfaManager(
        lanviraMfaConfig = mfaConfig,
        lanviraLogger = lanviraLogger,
        lazyInternalAuthManager = lazyInternalAuthManager,
        lazyMfaTokenRepository = lazy { mfaTokenRepository },
      )
    })

  /**
   * Cached under both the interface key and the implementation key, so every read returns the one
   * instance built on first access.
   */
  public override val mfaTokenRepository: MfaTokenRepository
    get() = _scoped.get("io.lanvira.auth.mfa.storage.MfaTokenRepository") {
      bind(_scoped.get("io.lanvira.auth.mfa.storage.RealMfaTokenRepository") {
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
      authStateRepository = internalAuthStateRepository,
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
   * Not scoped; each read wraps the same lazyMfaManager.
   */
  public override val lanviraMfa: LanviraMfa
    get() = bind(RealLanviraMfa(lazyMfaManager = lazyMfaManager))

  /**
   * Not scoped: each read creates a new logger from the current log level and app id.
   */
  public override val lanviraLogger: LanviraLogger
    get() = bind(RealLanviraLogger(
      lanviraLogLevel = lanviraLogLevel,
      lanviraAppId = lanviraAppId,
    ))

  public override val analyticsManager: AnalyticsManager
    get() = _scoped.get("io.lanvira.analytics.AnalyticsManager") {
      // The analytics repository is built only inside this cached block, so it exists once per
      // component.
      bind(RealAnalyticsManager(analyticsRepository = bind(RealAnalyticsRepository(
        ktorWrapper = ktorWrapper,
        lanviraLogger = lanviraLogger,
        clientAnalyticsIdRepository = clientAnalyticsIdRepository,
      ))))
    }

  public override val clientAnalyticsIdRepository: ClientAnalyticsIdRepository
    get() = _scoped.get("io.lanvira.analytics.ClientAnalyticsIdRepository") {
      // Three cache levels: the data store holder, the data store and the repository each get
      // their own key. Later reads reuse the same holder rather than calling
      // provideClientAnalyticsIdDataStore again.
      bind(RealClientAnalyticsIdRepository(dataStore = bind(_scoped.get(
          "io.lanvira.analytics.persistence.RealClientAnalyticsIdDataStore") {
        RealClientAnalyticsIdDataStore(dataStoreHolder = _scoped.get(
            "io.lanvira.analytics.persistence.ClientAnalyticsIdDataStoreHolder") {
          provideClientAnalyticsIdDataStore(context = context)
        })
      })))
    }

  /**
   * Not scoped; each read creates a new emitter.
   */
  public override val breadcrumbEmitter: BreadcrumbEmitter
    get() = bind(RealBreadcrumbEmitter(
      breadcrumbHandler = breadcrumbHandler,
      lanviraLogger = lanviraLogger,
    ))
}
