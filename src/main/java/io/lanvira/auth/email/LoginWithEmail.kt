package io.lanvira.auth.email

import io.lanvira.auth.LanviraUser

/**
 * Sign-in with a code sent by email; the same code flow links, updates and transfers an address.
 */
public interface LoginWithEmail {
    suspend fun sendCode(email: String): Result<Unit>

    suspend fun loginWithCode(code: String, email: String? = null): Result<LanviraUser>

    suspend fun linkWithCode(code: String, email: String? = null): Result<LanviraUser>

    suspend fun updateWithCode(code: String, email: String): Result<Unit>

    suspend fun unlink(email: String): Result<LanviraUser>

    suspend fun transferWithCode(nonce: String, code: String, email: String): Result<LanviraUser>
}
