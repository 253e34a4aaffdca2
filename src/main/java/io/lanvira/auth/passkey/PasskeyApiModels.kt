/*
 * Converts passkey data between the API model classes and the native model classes in both
 * directions. Server-supplied registration and authentication options become native option
 * objects, and native registration and authentication results become API response objects. Each
 * conversion assigns fields one by one with no validation. Nullable nested parts stay null instead
 * of being replaced with defaults. Extension results are read from a string-keyed map.
 */
package io.lanvira.auth.passkey

/**
 * Extension functions to convert API models to native models
 */

fun ApiRegistrationOptions.toNative(): RegistrationOptions {
    return RegistrationOptions(
        challenge = this.challenge,
        rp = RelyingPartyInfo(
            id = this.rp.id,
            name = this.rp.name
        ),
        user = UserInfo(
            id = this.user.id,
            name = this.user.name,
            displayName = this.user.displayName
        ),
        pubKeyCredParams = this.pubKeyCredParams.map {
            PubKeyCredParam(type = it.type, alg = it.alg)
        },
        timeout = this.timeout,
        authenticatorSelection = this.authenticatorSelection?.let {
            AuthenticatorSelection(
                authenticatorAttachment = it.authenticatorAttachment,
                requireResidentKey = it.requireResidentKey,
                residentKey = it.residentKey,
                userVerification = it.userVerification
            )
        },
        excludeCredentials = this.excludeCredentials?.map {
            CredentialDescriptor(
                type = it.type,
                id = it.id,
                transports = it.transports
            )
        },
        attestation = this.attestation
    )
}

/**
 * Builds a flat AuthenticationOptions; no nested objects need rebuilding except the allowed
 * credential descriptors.
 */
fun ApiAuthenticationOptions.toNative(): AuthenticationOptions {
    return AuthenticationOptions(
        challenge = this.challenge,
        rpId = this.rpId,
        timeout = this.timeout,
        userVerification = this.userVerification,
        allowCredentials = this.allowCredentials?.map {
            CredentialDescriptor(
                type = it.type,
                id = it.id,
                transports = it.transports
            )
        }
    )
}

fun PasskeyRegistrationResponse.toApiFormat(): ApiPasskeyRegistrationResponse {
    return ApiPasskeyRegistrationResponse(
        type = this.type,
        id = this.id,
        rawId = this.rawId,
        response = ApiAuthenticatorAttestationResponse(
            clientDataJSON = this.response.clientDataJSON,
            attestationObject = this.response.attestationObject,
            transports = this.response.transports,
            publicKeyAlgorithm = this.response.publicKeyAlgorithm,
            publicKey = this.response.publicKey,
            authenticatorData = this.response.authenticatorData
        ),
        authenticatorAttachment = this.authenticatorAttachment,
        clientExtensionResults = ApiClientExtensionResults(
            appidResult = this.clientExtensionResults["appid"] as String?,
            credentialPropertiesOutput = this.clientExtensionResults["credProps"] as String?,
            hmacCreateSecret = this.clientExtensionResults["hmacCreateSecret"] as String?,
        )
    )
}

fun PasskeyAuthenticationResponse.toApiFormat(): ApiPasskeyAuthenticationResponse {
    return ApiPasskeyAuthenticationResponse(
        type = this.type,
        id = this.id,
        rawId = this.rawId,
        response = ApiAuthenticatorAssertionResponse(
            clientDataJSON = this.response.clientDataJSON,
            authenticatorData = this.response.authenticatorData,
            signature = this.response.signature,
            userHandle = this.response.userHandle
        ),
        authenticatorAttachment = this.authenticatorAttachment,
        clientExtensionResults = ApiClientExtensionResults(
            appidResult = this.clientExtensionResults["appid"] as String?,
            credentialPropertiesOutput = this.clientExtensionResults["credProps"] as String?,
            hmacCreateSecret = this.clientExtensionResults["hmacCreateSecret"] as String?,
        )
    )
}
