/*
 * Declares the SDK's session manager: the single LanviraUser object, sign-in and account calls
 * that return Result, and suspend calls that wait for start-up, restore a stored session, refresh
 * and log out.
 */
package io.lanvira.auth.internal

import io.lanvira.auth.LanviraUser
import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType

/**
 * Holds the session (RealInternalAuthManager): restores it at start, signs in, refreshes, links
 * and logs out. lanviraUser is the one user object, read live from the session.
 */
public interface InternalAuthManager {
    val lanviraUser: LanviraUser

    fun setTokenProvider(tokenProvider: suspend () -> String?)

    suspend fun awaitInitializationComplete()

    suspend fun hasPersistedAuthCredentials(): Boolean

    suspend fun restorePriorSessionIfNeeded()

    suspend fun login(loginType: LoginType): Result<LanviraUser>

    suspend fun linkAccount(linkType: LinkType): Result<LanviraUser>

    suspend fun updateAccount(loginType: LoginType): Result<Unit>

    suspend fun unlink(accountType: UnlinkAccountType): Result<LanviraUser>

    suspend fun transferAccount(transferType: TransferType): Result<LanviraUser>

    /**
     * Unlike ensureAuthenticated, it is not suspending and takes plain callbacks, so it suits
     * synchronous reads; default supplies the value when there is no session to pass.
     */
    fun <T> authenticatedOrDefault(onAuthenticated: (InternalAuthSession) -> T, default: () -> T): T

    suspend fun <T> ensureAuthenticated(onAuthenticated: suspend (InternalAuthSession) -> Result<T>): Result<T>

    suspend fun refreshUser(): Result<InternalAuthSession>

    suspend fun refreshSession(): Result<InternalAuthSession>

    suspend fun refreshSessionIfNeeded(): Result<InternalAuthSession>

    suspend fun logout()

    suspend fun migrateWalletsIfNeeded(): Result<Unit>
}
