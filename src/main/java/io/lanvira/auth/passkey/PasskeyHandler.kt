package io.lanvira.auth.passkey

import io.lanvira.auth.LanviraUser

/**
 * The device's credential provider (RealPasskeyHandler): takes WebAuthn options as JSON and gives
 * the credential as JSON.
 */
public interface PasskeyHandler {
    suspend fun createCredential(registrationOptions: String): Result<String>

    suspend fun getCredential(authenticationOptions: String): Result<String>
}

/**
 * Sign-in with a passkey: signup creates one and a user, login signs in with it, link adds one to
 * the signed-in user.
 */
public interface LoginWithPasskey {
    suspend fun signup(relyingParty: String, displayName: String): Result<LanviraUser>

    suspend fun login(relyingParty: String): Result<LanviraUser>

    suspend fun link(relyingParty: String, displayName: String): Result<LanviraUser>

    suspend fun unlink(credentialId: String, removeAsMfa: Boolean): Result<LanviraUser>
}
