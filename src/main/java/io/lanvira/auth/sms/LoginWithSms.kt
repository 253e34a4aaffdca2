package io.lanvira.auth.sms

import io.lanvira.auth.LanviraUser

/**
 * Sign-in with a code sent by SMS; the same code flow links, updates and transfers a number.
 */
public interface LoginWithSms {
    suspend fun sendCode(phoneNumber: String): Result<Unit>

    suspend fun loginWithCode(code: String, phoneNumber: String? = null): Result<LanviraUser>

    suspend fun linkWithCode(code: String, phoneNumber: String? = null): Result<LanviraUser>

    suspend fun updateWithCode(code: String, phoneNumber: String?): Result<Unit>

    suspend fun unlink(phoneNumber: String): Result<LanviraUser>

    suspend fun transferWithCode(nonce: String, code: String, phoneNumber: String?): Result<LanviraUser>
}
