/*
 * Runs passkey signup, login, linking and unlinking against the server. Signup, login and link
 * each fetch options from authRepository, send them as JSON to passkeyHandler, decode the JSON
 * reply, and pass it to internalAuthManager. Signup and link share createPasskeyCredential. Link
 * and unlink run inside ensureAuthenticated to get the session's access token. Unlink also runs
 * inside MFA handling and clears the stored MFA token when removeAsMfa is set. Every step logs its
 * errors and returns them as Result.failure instead of throwing.
 */
package io.lanvira.auth.passkey

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

@Inject
internal class RealLoginWithPasskey(
  private val authRepository: AuthRepository,
  private val internalAuthManager: InternalAuthManager,
  private val passkeyHandler: PasskeyHandler,
  private val lanviraLogger: LanviraLogger,
  private val lazyMfaManager: Lazy<MfaManager>,
  private val mfaTokenRepository: MfaTokenRepository,
) : LoginWithPasskey {
  /**
   * When encoding options for the handler, explicitNulls = false leaves out null properties. When
   * decoding the handler's reply, ignoreUnknownKeys lets it contain fields the response classes do
   * not declare.
   */
  private val json =
    Json {
      explicitNulls = false
      ignoreUnknownKeys = true
    }

  override suspend fun signup(
    relyingParty: String,
    displayName: String,
  ): Result<LanviraUser> {
    lanviraLogger.debug("PasskeyAuth: Generating signup challenge")

    // Generate registration options from our API
    val options =
      authRepository
        .generatePasskeySignupOptions(relyingParty)
        .toResult()
        .onFailure { error ->
          lanviraLogger.error("PasskeyAuth: Failed to generate signup options - ${error.message}")
          // This return leaves signup itself, because onFailure is inline. So the getOrThrow below
          // only runs on success and cannot throw.
          return Result.failure(error)
        }
        .getOrThrow()

    lanviraLogger.debug("PasskeyAuth: Creating passkey credential")

    // Create passkey credential with custom display name
    val registrationResponse =
      createPasskeyCredential(options, displayName, "signup")
        .getOrElse { return Result.failure(it) }

    lanviraLogger.debug("PasskeyAuth: Submitting credential to server")
    lanviraLogger.debug("PasskeyAuth: Credential = $registrationResponse")

    // Complete registration on our server
    val loginType =
      LoginType.PasskeyRegistration(
        credential = registrationResponse,
        relyingParty = relyingParty,
      )

    // The server completes the registration here. The onSuccess and onFailure blocks only log, and
    // the login Result is returned unchanged.
    return internalAuthManager.login(loginType)
      .onSuccess { user ->
        lanviraLogger.debug("PasskeyAuth: Signup successful for user ${user.id}")
      }
      .onFailure { error ->
        lanviraLogger.error("PasskeyAuth: Signup failed - ${error.message}")
      }
  }

  override suspend fun login(relyingParty: String): Result<LanviraUser> {
    lanviraLogger.debug("PasskeyAuth: Generating login challenge")

    // Generate authentication options from our API
    val options =
      authRepository
        .generatePasskeyAuthenticationOptions(relyingParty)
        .toResult()
        .onFailure { error ->
          lanviraLogger.error("PasskeyAuth: Failed to generate login options - ${error.message}")
          return Result.failure(error)
        }
        .getOrThrow()

    lanviraLogger.debug("PasskeyAuth: Retrieving passkey credential")

    // Get user's passkey via the passkey handler
    val requestJson = json.encodeToString(options)

    val responseJson =
      passkeyHandler.getCredential(requestJson)
        .onFailure { error ->
          lanviraLogger.error("PasskeyAuth: Failed to retrieve passkey - ${error.message}")
        }
        .getOrElse { return Result.failure(it) }

    val authResponse =
      runCatching {
        // A malformed or mismatched reply makes decodeFromString throw, and runCatching turns that
        // into a failure Result.
        json.decodeFromString<PasskeyAuthenticationResponse>(responseJson)
      }.onFailure { error ->
        lanviraLogger.error("PasskeyAuth: Failed to parse passkey response - ${error.message}")
      }.getOrElse { return Result.failure(it) }

    lanviraLogger.debug("PasskeyAuth: Submitting credential to server")

    // Verify credential on our server
    val loginType =
      LoginType.PasskeyAuthentication(
        credential = authResponse,
        challenge = options.challenge,
        relyingParty = relyingParty,
      )

    return internalAuthManager.login(loginType)
      .onSuccess { user ->
        lanviraLogger.debug("PasskeyAuth: Login successful for user ${user.id}")
      }
      .onFailure { error ->
        lanviraLogger.error("PasskeyAuth: Login failed - ${error.message}")
      }
  }

  override suspend fun link(
    relyingParty: String,
    displayName: String,
  ): Result<LanviraUser> {
    // The options request is authorized with session.accessToken. Each return@ensureAuthenticated
    // below ends only this lambda, and its failure becomes the result of link.
    return internalAuthManager.ensureAuthenticated { session ->
      lanviraLogger.debug("PasskeyAuth: Generating link challenge")

      // Generate registration options from our API
      val options =
        authRepository
          .generatePasskeyLinkOptions(relyingParty, session.accessToken)
          .toResult()
          .onFailure { error ->
            lanviraLogger.error("PasskeyAuth: Failed to generate link options - ${error.message}")
            return@ensureAuthenticated Result.failure(error)
          }
          .getOrThrow()

      lanviraLogger.debug("PasskeyAuth: Creating passkey credential for linking")

      // Create passkey credential with custom display name
      val registrationResponse =
        createPasskeyCredential(options, displayName, "linking")
          .getOrElse { return@ensureAuthenticated Result.failure(it) }

      lanviraLogger.debug("PasskeyAuth: Linking credential to user account")

      // Complete linking on our server
      val linkType =
        LinkType.Passkey(
          credential = registrationResponse,
          relyingParty = relyingParty,
        )

      // This is the last expression of the lambda, so the linkAccount Result, with logging only
      // attached, becomes the result of link.
      internalAuthManager.linkAccount(linkType)
        .onSuccess { user ->
          lanviraLogger.debug("PasskeyAuth: Link successful for user ${user.id}")
        }
        .onFailure { error ->
          lanviraLogger.error("PasskeyAuth: Link failed - ${error.message}")
        }
    }
  }

  /**
   * Shared helper to create a passkey credential from registration options.
   *
   * @param options The registration options from the server
   * @param displayName Optional custom display name for the user
   * @param errorContext Context string for error logging (e.g., "signup", "linking")
   * @return Result containing the passkey credential response or failure
   */
  private suspend fun createPasskeyCredential(
    options: RegistrationOptions,
    displayName: String?,
    errorContext: String,
  ): Result<PasskeyRegistrationResponse> {
    // Override user display name if provided
    val updatedOptions =
      if (displayName != null) {
        // Both copy calls keep all other fields of the options. Only the nested user's displayName
        // is replaced.
        options.copy(user = options.user.copy(displayName = displayName))
      } else {
        options
      }

    // Serialize options for the passkey handler
    val requestJson = json.encodeToString(updatedOptions)

    // Create passkey via the passkey handler
    val responseJson =
      passkeyHandler.createCredential(requestJson)
        .onFailure { error ->
          lanviraLogger.error("PasskeyAuth: Failed to create passkey for $errorContext - ${error.message}")
        }
        .getOrElse { return Result.failure(it) }

    // errorContext only labels the log lines, for example "signup" or "linking". It does not
    // change how the options are built or how the reply is parsed.
    return runCatching {
      json.decodeFromString<PasskeyRegistrationResponse>(responseJson)
    }.onFailure { error ->
      lanviraLogger.error("PasskeyAuth: Failed to parse passkey response for $errorContext - ${error.message}")
    }
  }

  override suspend fun unlink(
    credentialId: String,
    removeAsMfa: Boolean,
  ): Result<LanviraUser> {
    lanviraLogger.info("PasskeyAuth: Starting passkey unlink")
    // The calls nest in a set order. ensureAuthenticated supplies the session, then
    // withMfaHandling supplies mfaToken, and both are sent with the unlink request.
    return internalAuthManager.ensureAuthenticated { session ->
      lazyMfaManager.value.withMfaHandling { mfaToken ->
        lanviraLogger.debug("PasskeyAuth: Unlinking passkey with credentialId: $credentialId, removeAsMfa: $removeAsMfa")

        authRepository
          .unlinkPasskey(credentialId, removeAsMfa, session.accessToken, mfaToken)
          .toResult()
          .onFailure { error ->
            lanviraLogger.error("PasskeyAuth: Unlink failed - ${error.message}")
            // This leaves only the withMfaHandling lambda with the failure. The unlink request's
            // failure is then returned through the MFA handling and authentication wrappers.
            return@withMfaHandling Result.failure(error)
          }.getOrThrow()

        lanviraLogger.info("PasskeyAuth: Unlink successful")

        if (removeAsMfa) {
          // The stored MFA token is deleted only after the server has accepted the unlink. When
          // removeAsMfa is false, the token is kept.
          mfaTokenRepository.deleteMfaToken()
        }

        // The value refreshUser returns is discarded. map replaces it with
        // internalAuthManager.lanviraUser, read after the refresh, and a failed refresh passes its
        // failure through as the result.
        internalAuthManager
          .refreshUser()
          .map { internalAuthManager.lanviraUser }
      }
    }
  }
}
