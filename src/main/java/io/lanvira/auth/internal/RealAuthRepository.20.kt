package io.lanvira.auth.internal

import io.lanvira.auth.LinkType
import io.lanvira.auth.LoginType
import io.lanvira.auth.TransferType
import io.lanvira.auth.UnlinkAccountType
import io.lanvira.auth.UpdateAccountType
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.otp.OtpRequestType
import io.lanvira.auth.siwe.SiweLoginParams
import io.lanvira.auth.siws.SiwsLoginParams

/**
 * Both passkey flows report the same login method. The when is exhaustive, so a new LoginType
 * subtype will not compile until it is mapped here.
 */
internal fun LoginType.toLoginMethod(): LoginMethod {
  return when (this) {
    is LoginType.CustomAccessToken -> LoginMethod.CustomAccessToken
    is LoginType.Sms -> LoginMethod.Sms
    is LoginType.Email -> LoginMethod.Email
    is LoginType.Siwe -> LoginMethod.Siwe
    is LoginType.Siws -> LoginMethod.Siws
    is LoginType.OAuth -> LoginMethod.Oauth
    is LoginType.PasskeyRegistration,
    is LoginType.PasskeyAuthentication -> LoginMethod.Passkey
  }
}

/**
 * Path segment of the login endpoint. Email and SMS use the same segment names in the OTP, update,
 * unlink, transfer and link mappings, so a rename must be made everywhere.
 */
private fun LoginType.apiPath(): String {
  return when (this) {
    is LoginType.CustomAccessToken -> "custom_jwt_account"
    is LoginType.Sms -> "passwordless_sms"
    is LoginType.Email -> "passwordless"
    is LoginType.Siwe -> "siwe"
    is LoginType.Siws -> "siws"
    is LoginType.OAuth -> "oauth"
    is LoginType.PasskeyRegistration,
    is LoginType.PasskeyAuthentication -> "passkeys"
  }
}

private fun UpdateAccountType.apiPath(): String {
  return when (this) {
    is UpdateAccountType.Email -> "passwordless"
    is UpdateAccountType.Sms -> "passwordless_sms"
  }
}

private fun UnlinkAccountType.apiPath(): String {
  return when (this) {
    is UnlinkAccountType.Email -> "passwordless"
    is UnlinkAccountType.Sms -> "passwordless_sms"
    is UnlinkAccountType.Siwe -> "siwe"
    is UnlinkAccountType.Siws -> "siws"
    is UnlinkAccountType.OAuth -> "oauth"
  }
}

/**
 * Passkey variants send an empty body.
 */
private fun LoginType.requestBody(): Map<String, String> {
  return when (this) {
    is LoginType.CustomAccessToken -> mapOf("token" to token)

    is LoginType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code
    )

    is LoginType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code
    )

    is LoginType.Siwe -> params.toRequestBody()

    is LoginType.Siws -> params.toSiwsRequestBody()

    is LoginType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode
    )

    is LoginType.PasskeyAuthentication,
    is LoginType.PasskeyRegistration -> emptyMap()
  }
}

/**
 * Key naming differs by variant: email uses camelCase "oldAddress"/"newAddress", while SMS uses
 * snake_case phone keys.
 */
private fun UpdateAccountType.requestBody(): Map<String, String> {
  return when (this) {
    is UpdateAccountType.Email -> mapOf(
      "oldAddress" to oldEmail,
      "newAddress" to newEmail,
      "code" to code
    )

    is UpdateAccountType.Sms -> mapOf(
      "old_phone_number" to oldPhoneNumber,
      "new_phone_number" to newPhoneNumber,
      "code" to code
    )
  }
}

/**
 * Email, SIWE and SIWS all send their identifier under "address". OAuth sends the subject plus the
 * provider's lowercase name.
 */
private fun UnlinkAccountType.requestBody(): Map<String, String> {
  return when (this) {
    is UnlinkAccountType.Email -> mapOf("address" to email)
    is UnlinkAccountType.Sms -> mapOf("phoneNumber" to phoneNumber)
    is UnlinkAccountType.Siwe -> mapOf("address" to address)
    is UnlinkAccountType.Siws -> mapOf("address" to address)
    is UnlinkAccountType.OAuth -> mapOf(
      "subject" to subject,
      "provider" to oAuthProvider.toRequestBody()
    )
  }
}

private fun OtpRequestType.apiPath(): String =
  when (this) {
    is OtpRequestType.Email -> "passwordless"
    is OtpRequestType.Phone -> "passwordless_sms"
  }

private fun OtpRequestType.requestBody(): Map<String, String> =
  when (this) {
    is OtpRequestType.Email -> mapOf("email" to value)
    is OtpRequestType.Phone -> mapOf("phoneNumber" to value)
  }

/**
 * Optional fields are added only when non-null, so the body omits those keys rather than carrying
 * null values.
 */
private fun SiweLoginParams.toRequestBody(): Map<String, String> {
  val body = mutableMapOf(
    "message" to message,
    "signature" to signature,
    "chainId" to chainId
  )

  // walletClientType is sent in its toString() form.
  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Unlike the SIWE body, no chainId is sent.
 */
private fun SiwsLoginParams.toSiwsRequestBody(): Map<String, String> {
  val body = mutableMapOf(
    "message" to message,
    "signature" to signature
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Lowercase names used as the "provider" value in unlink bodies, such as Google -> "google".
 */
private fun OAuthProvider.toRequestBody(): String {
  return when (this) {
    OAuthProvider.Google -> "google"
    OAuthProvider.Twitter -> "twitter"
    OAuthProvider.Discord -> "discord"
    OAuthProvider.Telegram -> "telegram"
  }
}

/**
 * The receiver string is sent as the relying party.
 */
internal fun String.toPasskeyInitRequestBody(): Map<String, String> =
  mapOf(
    "relying_party" to this
  )

private fun TransferType.apiPath(): String {
  return when (this) {
    is TransferType.Email -> "passwordless"
    is TransferType.Sms -> "passwordless_sms"
    is TransferType.OAuth -> "oauth"
    is TransferType.Siwe -> "siwe"
    is TransferType.Siws -> "siws"
  }
}

/**
 * Every transfer body carries the nonce alongside the same credentials the matching login would
 * send.
 */
private fun TransferType.requestBody(): Map<String, String> {
  return when (this) {
    is TransferType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code,
      "nonce" to nonce
    )

    is TransferType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code,
      "nonce" to nonce
    )

    is TransferType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode,
      "nonce" to nonce
    )

    is TransferType.Siwe -> params.toSiweTransferRequestBody(nonce)

    is TransferType.Siws -> params.toSiwsTransferRequestBody(nonce)
  }
}

/**
 * Differs from the SIWE login body by adding the wallet address and the nonce.
 */
private fun SiweLoginParams.toSiweTransferRequestBody(nonce: String): Map<String, String> {
  val body = mutableMapOf(
    "address" to walletAddress,
    "message" to message,
    "signature" to signature,
    "chainId" to chainId,
    "nonce" to nonce
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

/**
 * Differs from the SIWS login body by adding the wallet address and the nonce. There is still no
 * chainId.
 */
private fun SiwsLoginParams.toSiwsTransferRequestBody(nonce: String): Map<String, String> {
  val body = mutableMapOf(
    "address" to walletAddress,
    "message" to message,
    "signature" to signature,
    "nonce" to nonce
  )

  walletClientType?.let { body["walletClientType"] = it.toString() }
  connectorType?.let { body["connectorType"] = it }

  return body
}

private fun LinkType.apiPath(): String {
  return when (this) {
    is LinkType.Sms -> "passwordless_sms"
    is LinkType.Email -> "passwordless"
    is LinkType.Siwe -> "siwe"
    is LinkType.Siws -> "siws"
    is LinkType.Passkey -> "passkeys"
    is LinkType.OAuth -> "oauth"
  }
}

/**
 * Link bodies match the login bodies for the same method, and passkey again sends an empty body.
 */
private fun LinkType.requestBody(): Map<String, String> {
  return when (this) {
    is LinkType.Sms -> mapOf(
      "phoneNumber" to phoneNumber,
      "code" to code
    )

    is LinkType.Email -> mapOf(
      "email" to emailAddress,
      "code" to code
    )

    is LinkType.Siwe -> params.toRequestBody()

    is LinkType.Siws -> params.toSiwsRequestBody()

    is LinkType.Passkey -> emptyMap()

    is LinkType.OAuth -> mapOf(
      "authorization_code" to authorizationCode,
      "code_verifier" to codeVerifier,
      "state_code" to stateCode
    )
  }
}
