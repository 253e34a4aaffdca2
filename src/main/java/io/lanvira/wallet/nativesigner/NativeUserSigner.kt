package io.lanvira.wallet.nativesigner

import io.lanvira.auth.LanviraAuth
import io.lanvira.auth.mfa.MfaManager
import io.lanvira.auth.mfa.withMfaHandling
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.webview.UserSigner
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import me.tatarka.inject.annotations.Inject

/**
 * Native implementation of [UserSigner] that handles session signature generation without
 * using the WebView JS bridge.
 *
 * This implementation:
 * 1. Retrieves the user signer private key from [userSignerRepository]
 * 2. Signs the provided payload using ECDSA with SHA-256
 *
 * @property userSignerRepository Repository for retrieving signer keys
 * @property lanviraAuth Auth state manager for authentication credentials
 * @property mfaManager Manager used for MFA handling
 * @property lanviraLogger Logger for debugging signing operations
 */
@OptIn(ExperimentalEncodingApi::class)
@Inject
internal class NativeUserSigner(
    private val userSignerRepository: UserSignerRepository,
    private val lanviraAuth: LanviraAuth,
    private val mfaManager: MfaManager,
    private val lanviraLogger: LanviraLogger,
) : UserSigner {

    /**
     * The key fetch runs inside the authenticated session and MFA handling, which supply the
     * access token and MFA token it needs.
     */
    override suspend fun signature(message: ByteArray): Result<String> =
        lanviraAuth.ensureAuthenticated { session ->
            mfaManager.withMfaHandling { mfaToken ->
                userSignerRepository.getUserSigner(session.accessToken, mfaToken).fold(
                    onSuccess = { response ->
                        try {
                            // Malformed Base64, a non-PKCS#8 key or a non-EC key throws here and
                            // is returned as a failed Result below.
                            val keyBytes = Base64.decode(response.privateKeyBase64)
                            val keySpec = PKCS8EncodedKeySpec(keyBytes)
                            val privateKey = KeyFactory.getInstance("EC").generatePrivate(keySpec)

                            // SHA-256 is applied to the raw message here, so callers pass the
                            // payload, not a digest. The output is DER-encoded, so its length
                            // varies.
                            val signature = Signature.getInstance("SHA256withECDSA")
                            signature.initSign(privateKey)
                            signature.update(message)
                            val signatureBytes = signature.sign()
                            val signatureBase64 = Base64.encode(signatureBytes)

                            lanviraLogger.internal("NativeUserSigner: Successfully signed payload")
                            Result.success(signatureBase64)
                        } catch (e: Exception) {
                            // Only the exception message is logged, never the key or payload.
                            lanviraLogger.error("NativeUserSigner: Signing failed - ${e.message}")
                            Result.failure(e)
                        }
                    },
                    onFailure = { error ->
                        lanviraLogger.error("NativeUserSigner: Failed to get signer key - ${error.message}")
                        Result.failure(error)
                    },
                )
            }
        }
}
