// Stands in for the device's passkey provider (the credential provider androidx.credentials'
// CredentialManager hands passkey requests to; Robolectric has none). It keeps its passkeys in
// memory: each is an ECDSA P-256 key pair, registered for a relying party, and it answers with the
// WebAuthn JSON a provider gives (clientDataJSON, authenticatorData, signature over both).
// A test registers it for the app as the manifest would (a service whose meta-data
// androidx.credentials.CREDENTIAL_PROVIDER_KEY names this class).
package eleven.stubs

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.concurrent.Executor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers every request at once through the given executor and never reads the cancellation
 * signal.
 */
class PasskeyProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    private class Passkey(val id: String, val rpId: String, val userHandle: String, val keys: KeyPair)

    companion object {
        /**
         * This origin is fixed, unlike a device provider, which builds the android:apk-key-hash:
         * origin from the calling app's signing certificate hash.
         */
        const val ORIGIN = "android:apk-key-hash:eleven-stand-in"
        private val passkeys = mutableListOf<Passkey>()
        private val encoder = Base64.getUrlEncoder().withoutPadding()
    }

    override fun isAvailableOnDevice(): Boolean = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val options = Json.parseToJsonElement((request as CreatePublicKeyCredentialRequest).requestJson).jsonObject
        val rpId = options.getValue("rp").jsonObject.getValue("id").jsonPrimitive.content
        val id = encoder.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) })
        val passkey = Passkey(id, rpId, options.getValue("user").jsonObject.getValue("id").jsonPrimitive.content,
            KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair())
        synchronized(passkeys) { passkeys += passkey }
        val clientData = clientData("webauthn.create", options.getValue("challenge").jsonPrimitive.content)
        // These are the same 37 bytes used for sign-in. Unlike a real provider's registration, no
        // attested credential data follows and its flag (0x40) is unset, so the new key reaches
        // the app only through the publicKey field.
        val authenticatorData = authenticatorData(rpId)
        val json = buildJsonObject {
            put("id", id)
            put("rawId", id)
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", encoder.encodeToString(clientData))
                // A "none" attestation: {"fmt": "none", "attStmt": {}, "authData": <authenticatorData>}.
                put("attestationObject", encoder.encodeToString(noneAttestation(authenticatorData)))
                putJsonArray("transports") { add(kotlinx.serialization.json.JsonPrimitive("internal")) }
                put("publicKeyAlgorithm", -7)
                put("publicKey", encoder.encodeToString(passkey.keys.public.encoded))
                put("authenticatorData", encoder.encodeToString(authenticatorData))
            }
            put("authenticatorAttachment", "platform")
            putJsonObject("clientExtensionResults") {}
        }
        executor.execute {
            runCatching { CreatePublicKeyCredentialResponse(json.toString()) }
                .onSuccess { callback.onResult(it) }
                .onFailure { callback.onError(CreateCredentialUnknownException(it.message)) }
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val options = Json.parseToJsonElement((request.credentialOptions.first() as GetPublicKeyCredentialOption).requestJson).jsonObject
        val rpId = options.getValue("rpId").jsonPrimitive.content
        // Picks the newest passkey for the relying party and never reads allowCredentials, which a
        // real provider uses to limit the choice.
        val passkey = synchronized(passkeys) { passkeys.lastOrNull { it.rpId == rpId } }
        if (passkey == null) {
            executor.execute { callback.onError(NoCredentialException("No passkey for $rpId")) }
            return
        }
        val clientData = clientData("webauthn.get", options.getValue("challenge").jsonPrimitive.content)
        val authenticatorData = authenticatorData(rpId)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(passkey.keys.private)
            update(authenticatorData + MessageDigest.getInstance("SHA-256").digest(clientData))
            sign()
        }
        val json = buildJsonObject {
            put("id", passkey.id)
            put("rawId", passkey.id)
            put("type", "public-key")
            putJsonObject("response") {
                put("clientDataJSON", encoder.encodeToString(clientData))
                put("authenticatorData", encoder.encodeToString(authenticatorData))
                put("signature", encoder.encodeToString(signature))
                put("userHandle", passkey.userHandle)
            }
            put("authenticatorAttachment", "platform")
            putJsonObject("clientExtensionResults") {}
        }
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(json.toString()))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun clientData(type: String, challenge: String): ByteArray =
        buildJsonObject { put("type", type); put("challenge", challenge); put("origin", ORIGIN) }.toString().toByteArray()

    /** rpIdHash ‖ flags (user present and verified) ‖ sign counter. */
    private fun authenticatorData(rpId: String): ByteArray =
        ByteBuffer.allocate(37).put(MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray())).put(0x05).putInt(0).array()

    private fun noneAttestation(authData: ByteArray): ByteArray =
        byteArrayOf(0xa3.toByte(), 0x63) + "fmt".toByteArray() + byteArrayOf(0x64) + "none".toByteArray() +
            byteArrayOf(0x67) + "attStmt".toByteArray() + byteArrayOf(0xa0.toByte(), 0x68) + "authData".toByteArray() +
            byteArrayOf(0x58, authData.size.toByte()) + authData
}
