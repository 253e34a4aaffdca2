package io.lanvira.auth.mfa.storage

/**
 * The MFA token the last verification gave, sent with MFA-gated calls.
 */
public interface MfaTokenRepository {
    suspend fun saveMfaToken(mfaToken: String)

    suspend fun retrieveMfaToken(): String?

    suspend fun deleteMfaToken()
}
