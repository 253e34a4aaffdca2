/*
 * Defines the sealed request types that carry a user's proof into sign-in, link, transfer, update
 * and unlink calls. The caller picks a variant, and the SDK reads its fields to build the request
 * for that sign-in method. The same kinds of proof recur across the types: an emailed or texted
 * code, a SIWE or SIWS signature, an OAuth authorization code with its PKCE verifier and state, or
 * a passkey credential.
 */
package io.lanvira.auth

import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.passkey.PasskeyAuthenticationResponse
import io.lanvira.auth.passkey.PasskeyRegistrationResponse
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * The credentials of one sign-in (RealAuthRepository.authenticate posts them to the method's
 * authenticate endpoint).
 */
public sealed class LoginType {
    public data class CustomAccessToken(val token: String) : LoginType()

    /**
     * phoneNumber is nullable in every Sms variant, as is newPhoneNumber in the update, while
     * every Email variant requires its address.
     */
    public data class Sms(val phoneNumber: String?, val code: String) : LoginType()

    public data class Email(val emailAddress: String, val code: String) : LoginType()

    public data class Siwe(val params: SiweLoginParams) : LoginType()

    /**
     * The SIWS variants are internal, so only SDK code can build a Solana sign-in, link or
     * transfer; the Ethereum ones are public.
     */
    internal data class Siws(val params: SiwsLoginParams) : LoginType()

    public data class OAuth(val authorizationCode: String, val codeVerifier: String, val stateCode: String) : LoginType()

    public data class PasskeyRegistration(val credential: PasskeyRegistrationResponse, val relyingParty: String) : LoginType()

    /**
     * Unlike registration, a passkey sign-in carries the challenge it answered along with the
     * relying party.
     */
    public data class PasskeyAuthentication(
        val credential: PasskeyAuthenticationResponse,
        val challenge: String,
        val relyingParty: String,
    ) : LoginType()
}

/**
 * An account to add to the signed-in user.
 */
public sealed class LinkType {
    public data class Sms(val phoneNumber: String?, val code: String) : LinkType()

    public data class Email(val emailAddress: String, val code: String) : LinkType()

    public data class Siwe(val params: SiweLoginParams) : LinkType()

    internal data class Siws(val params: SiwsLoginParams) : LinkType()

    public data class Passkey(val credential: PasskeyRegistrationResponse, val relyingParty: String) : LinkType()

    public data class OAuth(val authorizationCode: String, val codeVerifier: String, val stateCode: String) : LinkType()
}

/**
 * Moves an account that belongs to another user over to the signed-in one; nonce comes from
 * AccountTransferRequiredException.
 */
public sealed class TransferType {
    /**
     * Each transfer repeats the proof a link would need and adds the nonce that names the pending
     * transfer.
     */
    public data class Email(val emailAddress: String, val code: String, val nonce: String) : TransferType()

    public data class Sms(val phoneNumber: String?, val code: String, val nonce: String) : TransferType()

    public data class OAuth(
        val authorizationCode: String,
        val codeVerifier: String,
        val stateCode: String,
        val nonce: String,
    ) : TransferType()

    public data class Siwe(val params: SiweLoginParams, val nonce: String) : TransferType()

    internal data class Siws(val params: SiwsLoginParams, val nonce: String) : TransferType()
}

/**
 * An account to remove from the signed-in user.
 */
public sealed class UnlinkAccountType {
    public data class Email(val email: String) : UnlinkAccountType()

    public data class Sms(val phoneNumber: String) : UnlinkAccountType()

    public data class Siwe(val address: String) : UnlinkAccountType()

    public data class Siws(val address: String) : UnlinkAccountType()

    /**
     * An OAuth account is named by the provider's subject together with the provider itself.
     */
    public data class OAuth(val subject: String, val oAuthProvider: OAuthProvider) : UnlinkAccountType()
}

/**
 * Replaces the user's email address or phone number; code was sent to the new one.
 */
public sealed class UpdateAccountType {
    public data class Email(val oldEmail: String, val newEmail: String, val code: String) : UpdateAccountType()

    public data class Sms(val oldPhoneNumber: String, val newPhoneNumber: String?, val code: String) : UpdateAccountType()
}
