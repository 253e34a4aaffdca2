/*
 * Declares the calls the SDK makes to the sign-in service's auth API. Each is a suspend function
 * whose ApiResult holds either the decoded response or the failure. authenticate, sendOtp and the
 * SIWE, SIWS and passkey option calls take no token. Link, transfer, update, unlink, refresh,
 * logout, user refresh and passkey link take the signed-in user's token. The calls that end in a
 * session return an AuthSessionResponse, whose session update action sets, keeps or clears the
 * tokens.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalLanviraUser
import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.oAuth.OAuthInitRequest
import io.lanvira.auth.oAuth.OAuthInitResponse
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.passkey.AuthenticationOptions
import io.lanvira.auth.passkey.RegistrationOptions
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.siwe.InternalSiweMessage
import io.lanvira.auth.siws.InternalSiwsMessage
import io.lanvira.network.ApiResult

/**
 * The sign-in service's auth API (RealAuthRepository).
 */
internal interface AuthRepository {
    suspend fun authenticate(loginType: LoginType): ApiResult<AuthSessionResponse>

    suspend fun sendOtp(otpRequestType: OtpRequestType): ApiResult<Unit>

    /**
     * authToken is nullable, so an OAuth URL can be requested with no session as well as with a
     * signed-in user's token.
     */
    suspend fun generateOAuthUrl(oAuthInitRequest: OAuthInitRequest, authToken: String?): ApiResult<OAuthInitResponse>

    suspend fun link(linkType: LinkType, authToken: String): ApiResult<InternalLanviraUser>

    suspend fun transfer(transferType: TransferType, authToken: String): ApiResult<InternalLanviraUser>

    suspend fun update(accountType: UpdateAccountType, authToken: String): ApiResult<InternalLanviraUser>

    suspend fun unlink(accountType: UnlinkAccountType, authToken: String, mfaToken: String? = null): ApiResult<InternalLanviraUser>

    /**
     * Passkeys have no UnlinkAccountType variant, so they are removed here by credential id;
     * removeAsMfa and the optional mfaToken go with the request.
     */
    suspend fun unlinkPasskey(credentialId: String, removeAsMfa: Boolean, authToken: String, mfaToken: String?): ApiResult<InternalLanviraUser>

    suspend fun generateSiweMessage(walletAddress: String): ApiResult<InternalSiweMessage>

    suspend fun generateSiwsMessage(walletAddress: String): ApiResult<InternalSiwsMessage>

    suspend fun refreshSession(authToken: String, refreshToken: String, currentLoginMethod: LoginMethod): ApiResult<AuthSessionResponse>

    suspend fun logoutSession(accessToken: String): ApiResult<Unit>

    suspend fun refreshUser(authToken: String): ApiResult<RefreshUserResult>

    suspend fun generatePasskeySignupOptions(relyingParty: String): ApiResult<RegistrationOptions>

    suspend fun generatePasskeyAuthenticationOptions(relyingParty: String): ApiResult<AuthenticationOptions>

    suspend fun generatePasskeyLinkOptions(relyingParty: String, authToken: String): ApiResult<RegistrationOptions>
}
