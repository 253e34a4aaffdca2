/*
 * Models WebAuthn registration and sign-in on both sides. These are the options the service sends,
 * the options the device's credential provider takes, the credentials the provider returns, and
 * the Api shapes those credentials are sent back in. Each plain and Api pair has the same fields,
 * with one structural difference: clientExtensionResults is a loose string map on the provider
 * side and three fixed optional strings on the Api side. PasskeyRegisterRequest and
 * PasskeyUnlinkRequest are the only types here with explicit snake_case names.
 */
package io.lanvira.auth.passkey

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

// WebAuthn options and credentials in their JSON form (the form the device's credential provider
// takes and gives, and the service's options and credentials are in).

@Serializable
public data class RelyingPartyInfo(val id: String, val name: String)

@Serializable
public data class UserInfo(val id: String, val name: String, val displayName: String)

/**
 * alg is the COSE algorithm number; negative values are normal, so it is a signed Long.
 */
@Serializable
public data class PubKeyCredParam(val type: String, val alg: Long)

/**
 * All fields are optional with null defaults, so the service may send any subset of them.
 */
@Serializable
public data class AuthenticatorSelection(
    val authenticatorAttachment: String? = null,
    val requireResidentKey: Boolean? = null,
    val residentKey: String? = null,
    val userVerification: String? = null,
)

/**
 * id is a credential id as a string, base64url in WebAuthn JSON; transports may be absent.
 */
@Serializable
public data class CredentialDescriptor(val type: String, val id: String, val transports: List<String>? = null)

/**
 * Options to create a passkey (the credential provider's registration request).
 */
@Serializable
public data class RegistrationOptions(
    val challenge: String,
    val rp: RelyingPartyInfo,
    val user: UserInfo,
    val pubKeyCredParams: List<PubKeyCredParam>,
    val timeout: Long? = null,
    val authenticatorSelection: AuthenticatorSelection? = null,
    val excludeCredentials: List<CredentialDescriptor>? = null,
    val attestation: String? = null,
)

/**
 * Options to sign in with a passkey (the credential provider's assertion request).
 */
@Serializable
public data class AuthenticationOptions(
    val challenge: String,
    val rpId: String,
    val timeout: Long? = null,
    val userVerification: String? = null,
    val allowCredentials: List<CredentialDescriptor>? = null,
)

@Serializable
public data class ApiRegistrationOptions(
    val challenge: String,
    val rp: RelyingPartyInfo,
    val user: UserInfo,
    val pubKeyCredParams: List<PubKeyCredParam>,
    val timeout: Long? = null,
    val authenticatorSelection: AuthenticatorSelection? = null,
    val excludeCredentials: List<CredentialDescriptor>? = null,
    val attestation: String? = null,
)

@Serializable
public data class ApiAuthenticationOptions(
    val challenge: String,
    val rpId: String,
    val timeout: Long? = null,
    val userVerification: String? = null,
    val allowCredentials: List<CredentialDescriptor>? = null,
)

/**
 * The service nests the options one level down, as {"options": {...}}, in the same shape as the
 * provider-side options.
 */
@Serializable
public data class ApiRegistrationOptionsResponse(val options: ApiRegistrationOptions)

@Serializable
public data class ApiAuthenticationOptionsResponse(val options: ApiAuthenticationOptions)

/**
 * The client extension outputs as the provider gives them: a nested value is kept as its JSON text.
 */
public object ClientExtensionResultsSerializer : KSerializer<Map<String, Any?>> {
    // Describes itself as a JSON object, so the map is read and written as one element. Both
    // directions cast to the Json decoder or encoder, so this serializer works only with kotlinx
    // Json.
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    // Flattens each value: JSON null stays null, a primitive becomes its content without quotes,
    // and anything else becomes its JSON text. Example: {"credProps":{"rk":true},"appid":false}
    // gives credProps the string {"rk":true} and appid the string false.
    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        (decoder as JsonDecoder).decodeJsonElement().jsonObject.mapValues { (_, value) ->
            when (value) {
                JsonNull -> null
                is JsonPrimitive -> value.content
                else -> value.toString()
            }
        }

    // Writes each non-null value as a JSON string of its toString(). A nested value read in as
    // text therefore goes back out as a quoted string, and booleans and numbers come out quoted
    // too.
    override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
        (encoder as JsonEncoder).encodeJsonElement(
            JsonObject(value.mapValues { (_, item) -> if (item == null) JsonNull else JsonPrimitive(item.toString()) as JsonElement }),
        )
    }
}

@Serializable
public data class AuthenticatorAttestationResponse(
    val clientDataJSON: String,
    val attestationObject: String,
    val transports: List<String>? = null,
    val publicKeyAlgorithm: Long? = null,
    val publicKey: String? = null,
    val authenticatorData: String? = null,
)

/**
 * A new passkey as the credential provider returns it (registrationResponseJson).
 */
@Serializable
public data class PasskeyRegistrationResponse(
    val id: String,
    val rawId: String,
    val type: String,
    val response: AuthenticatorAttestationResponse,
    val authenticatorAttachment: String? = null,
    @Serializable(with = ClientExtensionResultsSerializer::class)
    val clientExtensionResults: Map<String, Any?> = emptyMap(),
)

@Serializable
public data class AuthenticatorAssertionResponse(
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null,
)

/**
 * A passkey assertion as the credential provider returns it (authenticationResponseJson).
 */
@Serializable
public data class PasskeyAuthenticationResponse(
    val id: String,
    val rawId: String,
    val type: String,
    val response: AuthenticatorAssertionResponse,
    val authenticatorAttachment: String? = null,
    @Serializable(with = ClientExtensionResultsSerializer::class)
    val clientExtensionResults: Map<String, Any?> = emptyMap(),
)

/**
 * Keeps only three named extension outputs, each as an optional string; other keys from the
 * provider's map have no field here.
 */
@Serializable
public data class ApiClientExtensionResults(
    val appidResult: String? = null,
    val credentialPropertiesOutput: String? = null,
    val hmacCreateSecret: String? = null,
)

@Serializable
public data class ApiAuthenticatorAttestationResponse(
    val clientDataJSON: String,
    val attestationObject: String,
    val transports: List<String>? = null,
    val publicKeyAlgorithm: Long? = null,
    val publicKey: String? = null,
    val authenticatorData: String? = null,
)

/**
 * Unlike PasskeyRegistrationResponse, clientExtensionResults has no default here, so it must be
 * given when built and present when decoded.
 */
@Serializable
public data class ApiPasskeyRegistrationResponse(
    val type: String,
    val id: String,
    val rawId: String,
    val response: ApiAuthenticatorAttestationResponse,
    val authenticatorAttachment: String? = null,
    val clientExtensionResults: ApiClientExtensionResults,
)

@Serializable
public data class ApiAuthenticatorAssertionResponse(
    val clientDataJSON: String,
    val authenticatorData: String,
    val signature: String,
    val userHandle: String? = null,
)

/**
 * The same rule applies here: clientExtensionResults is required.
 */
@Serializable
public data class ApiPasskeyAuthenticationResponse(
    val type: String,
    val id: String,
    val rawId: String,
    val response: ApiAuthenticatorAssertionResponse,
    val authenticatorAttachment: String? = null,
    val clientExtensionResults: ApiClientExtensionResults,
)

/**
 * A new passkey sent to passkeys/register or passkeys/link.
 */
@Serializable
internal data class PasskeyRegisterRequest(
    @SerialName("authenticator_response")
    val authenticatorResponse: ApiPasskeyRegistrationResponse,
    @SerialName("relying_party")
    val relyingParty: String,
)

/**
 * The explicit names fix the keys as credential_id and remove_as_mfa, whatever naming strategy the
 * Json instance uses.
 */
@Serializable
internal data class PasskeyUnlinkRequest(
    @SerialName("credential_id")
    val credentialId: String,
    @SerialName("remove_as_mfa")
    val removeAsMfa: Boolean,
)
