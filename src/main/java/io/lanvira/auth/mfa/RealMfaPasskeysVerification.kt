/*
 * Runs passkey MFA for an already signed-in session inside ensureAuthenticated, which supplies the
 * session whose access token goes with both server calls. The steps run in a fixed order: fetch
 * authentication options from the server, encode them to JSON for the platform passkey prompt,
 * decode the returned JSON into an authentication response, then send that response back for
 * verification. A step that fails logs its error and returns its exception as a failed Result, so
 * no later step runs. Only a successful verification stores the returned MFA token, and a failed
 * verification deletes the stored one.
 */
package io.lanvira.auth.mfa

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.mfa.api.passkey.PasskeyMfaRepository
import io.lanvira.auth.mfa.storage.MfaTokenRepository
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyHandler
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.toResult
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Inject

/**
 * Implementation of MFA Passkeys verification flow.
 *
 * Coordinates the complete passkey authentication process including:
 * - Fetching authentication options from server
 * - Triggering platform passkey prompt
 * - Verifying credential with server
 * - Saving MFA token
 */
@Inject
internal class RealMfaPasskeysVerification(
    private val internalAuthManager: InternalAuthManager,
    private val passkeyMfaRepository: PasskeyMfaRepository,
    private val mfaTokenRepository: MfaTokenRepository,
    private val passkeyHandler: PasskeyHandler,
    private val lanviraLogger: LanviraLogger,
) : MfaPasskeysVerification {
    /**
     * This single Json instance both encodes the options and decodes the platform's credential
     * JSON.
     */
    private val json =
        Json {
            // Null option properties are left out of the request JSON instead of being written as
            // explicit nulls.
            explicitNulls = false
            // Lets decoding succeed when the credential JSON has fields that
            // PasskeyAuthenticationResponse does not declare.
            ignoreUnknownKeys = true
        }

    /**
     * The same relyingParty is sent as rpId to both initialize and verify, so the options and the
     * verification name one relying party.
     */
    override suspend fun submit(relyingParty: String): Result<Unit> {
        lanviraLogger.info("Passkey MFA Verification: Starting verification")

        return internalAuthManager.ensureAuthenticated { session ->
            // Step 1: Get authentication options from server
            lanviraLogger.debug("Passkey MFA Verification: Getting authentication options")
            val optionsResult =
                passkeyMfaRepository.initialize(
                    rpId = relyingParty,
                    accessToken = session.accessToken
                ).toResult()

            if (optionsResult.isFailure) {
                // The !! cannot throw here, because a failed Result always carries a non-null
                // exception.
                val error = optionsResult.exceptionOrNull()!!
                lanviraLogger.error("Passkey MFA Verification: Failed to get authentication options - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }

            val authOptions = optionsResult.getOrThrow()

            // Step 2: Get passkey credential from user
            lanviraLogger.debug("Passkey MFA Verification: Prompting for passkey credential")
            val requestJson =
                json.encodeToString(
                    AuthenticationOptions.serializer(),
                    authOptions
                )
            val credentialResult = passkeyHandler.getCredential(requestJson)

            if (credentialResult.isFailure) {
                val error = credentialResult.exceptionOrNull()!!
                lanviraLogger.error("Passkey MFA Verification: Failed to retrieve passkey - ${error.message}")
                return@ensureAuthenticated Result.failure(error)
            }

            // Step 3: Parse the credential response
            val credentialJson = credentialResult.getOrThrow()
            // Declared before the try so that it is definitely assigned after it; the catch
            // returns, so the code below only ever sees a decoded credential.
            val credential: PasskeyAuthenticationResponse
            try {
                credential =
                    json.decodeFromString(
                        PasskeyAuthenticationResponse.serializer(),
                        credentialJson
                    )
            } catch (e: Throwable) {
                lanviraLogger.error("Passkey MFA Verification: Failed to parse passkey response - ${e.message}")
                return@ensureAuthenticated Result.failure(e)
            }

            // Step 4: Verify credential with server
            lanviraLogger.debug("Passkey MFA Verification: Verifying credential with server")
            val verifyResult =
                passkeyMfaRepository.verify(
                    credential = credential,
                    rpId = relyingParty,
                    accessToken = session.accessToken
                ).toResult()

            // The server rejecting the credential is the only failure path that touches the token
            // store.
            if (verifyResult.isFailure) {
                val error = verifyResult.exceptionOrNull()!!
                lanviraLogger.error("Passkey MFA Verification: Failed - ${error.message}")
                // Clear token on failure
                mfaTokenRepository.deleteMfaToken()
                return@ensureAuthenticated Result.failure(error)
            }

            // Step 5: Save MFA token
            val response = verifyResult.getOrThrow()
            lanviraLogger.info("Passkey MFA Verification: Verification successful")
            lanviraLogger.internal("Passkey MFA Verification: Saving MFA token")
            // Runs only once verify has succeeded, and it stores the token taken from the server's
            // verify response.
            mfaTokenRepository.saveMfaToken(response.token)

            return@ensureAuthenticated Result.success(Unit)
        }
    }
}
