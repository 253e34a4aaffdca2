package io.lanvira.auth.internal

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

// The auth API's paths, relative to the service's base URL. apiPath is the sign-in method's
// segment (passwordless, passwordless_sms, custom_jwt_account, siwe, siws, oauth, passkeys).

@Serializable
@Resource("{apiPath}/authenticate")
internal class AuthenticateResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/init")
internal class SendOtpResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/link")
internal class LinkAccountResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/unlink")
internal class UnlinkAccountResource(val apiPath: String)

@Serializable
@Resource("{apiPath}/transfer")
internal class TransferAccountResource(val apiPath: String)

@Serializable
@Resource("oauth/init")
internal object OauthInitResource

@Serializable
@Resource("siwe/init")
internal object SiweInitResource

@Serializable
@Resource("siws/init")
internal object SiwsInitResource

@Serializable
@Resource("passkeys/register")
internal object PasskeyRegisterResource

@Serializable
@Resource("passkeys/register/init")
internal object PasskeyRegisterInitResource

@Serializable
@Resource("passkeys/authenticate/init")
internal object PasskeyAuthenticateInitResource

@Serializable
@Resource("passkeys/link")
internal object PasskeyLinkResource

@Serializable
@Resource("passkeys/link/init")
internal object PasskeyLinkInitResource

/**
 * Body {"refresh_token"}, with the current access token as the bearer.
 */
@Serializable
@Resource("sessions")
internal object RefreshSessionResource

@Serializable
@Resource("sessions/logout")
internal object LogoutSessionResource

@Serializable
@Resource("users/me")
internal object RefreshUserResource

/**
 * The answer of {apiPath}/init: whether the code was sent.
 */
@Serializable
internal data class OtpInitResponse(val success: Boolean)
