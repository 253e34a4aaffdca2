// Stands in for the multi-factor side of the Lanvira service (its MFA API under /api/v1/mfa/ on
// 127.0.0.1:8789, served with LanviraAuth by LanviraService): TOTP (a random secret, then RFC 6238
// codes checked against it), SMS codes (sent and checked as LanviraAuth's sign-in codes) and the
// user's passkeys as a second factor. A good verification gives an MFA token; once a user has a
// factor, changing factors needs a live one in the lanvira-mfa-token header.
package eleven.stubs

import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

internal class LanviraMfa(private val auth: LanviraAuth) {
    /** One user's factors: kind ("sms", "totp", "passkey") → when enrolled, and what each checks against. */
    private class Factors {
        val verifiedAt = ConcurrentHashMap<String, Long>()
        var totpSecret: ByteArray? = null
        var pendingTotpSecret: ByteArray? = null
        var phone: String? = null
        var pendingPhone: String? = null
        var passkeys: List<String> = emptyList()
    }

    private val factors = ConcurrentHashMap<String, Factors>()

    /** MFA token → its user and when it stops being good (15 minutes). */
    private val tokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val random = SecureRandom()

    /** The user JSON's mfa_methods. */
    fun methodsJson(userId: String) = buildJsonArray {
        factors[userId]?.verifiedAt?.forEach { (type, at) -> add(buildJsonObject { put("type", type); put("verified_at", at) }) }
    }

    fun routes(routes: Routes, appOf: (Call) -> Reply?) {
        routes.apply {
            on("POST", "/api/v1/mfa/totp/init") { call ->
                appOf(call) ?: withFactors(call, gated = true) { user, f ->
                    val secret = base32(ByteArray(20).also { random.nextBytes(it) }.also { f.pendingTotpSecret = it })
                    Reply.ok(buildJsonObject { put("totpSecret", secret); put("totpAuthUrl", "otpauth://totp/Eleven:${user.id}?secret=$secret&issuer=Eleven") })
                }
            }
            on("POST", "/api/v1/mfa/totp/enroll") { call ->
                appOf(call) ?: withFactors(call) { user, f ->
                    val secret = f.pendingTotpSecret ?: return@withFactors Reply.error(400, "mfa_not_initialized", "No TOTP secret was made")
                    if (!totpGood(secret, call.text("code"))) return@withFactors invalidCode()
                    f.totpSecret = secret
                    f.pendingTotpSecret = null
                    f.verifiedAt["totp"] = now()
                    Reply.ok(auth.userJson(user))
                }
            }
            on("POST", "/api/v1/mfa/totp/verify") { call ->
                appOf(call) ?: withFactors(call) { user, f ->
                    val secret = f.totpSecret ?: return@withFactors notEnrolled()
                    if (totpGood(secret, call.text("code"))) token(user.id) else invalidCode()
                }
            }
            on("POST", "/api/v1/mfa/totp/unenroll") { call ->
                appOf(call) ?: withFactors(call, gated = true) { _, f -> f.totpSecret = null; f.verifiedAt.remove("totp"); Reply.ok() }
            }
            on("POST", "/api/v1/mfa/sms/init") { call ->
                val enroll = call.text("action") == "enroll"
                appOf(call) ?: withFactors(call, gated = enroll) { _, f ->
                    if (enroll) f.pendingPhone = call.text("phoneNumber")
                    auth.sendCode(if (enroll) f.pendingPhone else f.phone ?: return@withFactors notEnrolled())
                }
            }
            on("POST", "/api/v1/mfa/sms/enroll") { call ->
                appOf(call) ?: withFactors(call) { user, f ->
                    val phone = call.text("phoneNumber").takeIf { it == f.pendingPhone }
                    auth.withCode(phone, call.text("code")) {
                        f.phone = it
                        f.verifiedAt["sms"] = now()
                        Reply.ok(auth.userJson(user))
                    }
                }
            }
            on("POST", "/api/v1/mfa/sms/verify") { call ->
                appOf(call) ?: withFactors(call) { user, f -> auth.withCode(f.phone ?: return@withFactors notEnrolled(), call.text("code")) { token(user.id) } }
            }
            on("POST", "/api/v1/mfa/sms/unenroll") { call ->
                appOf(call) ?: withFactors(call, gated = true) { _, f -> f.phone = null; f.verifiedAt.remove("sms"); Reply.ok() }
            }
            // Passkeys the user has linked become a factor; an empty list removes it.
            on("POST", "/api/v1/mfa/passkeys/enrollment") { call ->
                appOf(call) ?: withFactors(call, gated = true) { user, f ->
                    val ids = Json.parseToJsonElement(call.body).jsonObject["credentialIds"]?.jsonArray.orEmpty().map { (it as JsonPrimitive).content }
                    if (ids.any { LanviraAuth.Account("passkey", it) !in user.accounts }) return@withFactors Reply.error(400, "unknown_passkey", "Not a passkey of this user")
                    f.passkeys = ids
                    if (ids.isEmpty()) f.verifiedAt.remove("passkey") else f.verifiedAt["passkey"] = now()
                    Reply.ok()
                }
            }
            on("POST", "/api/v1/mfa/passkeys/init") { call -> appOf(call) ?: withFactors(call) { _, _ -> auth.passkeyOptions(call.text("relyingParty"), register = false) } }
            on("POST", "/api/v1/mfa/passkeys/verify") { call ->
                appOf(call) ?: withFactors(call) { user, f ->
                    val credential = Json.parseToJsonElement(call.body).jsonObject.getValue("credentialResponse").jsonObject
                    val signed = (credential["id"] as? JsonPrimitive)?.content in f.passkeys && auth.passkeyAsserted(credential, call.text("relyingParty")) == user.id
                    if (signed) token(user.id) else Reply.error(401, "invalid_assertion", "The passkey assertion does not verify")
                }
            }
        }
    }

    /**
     * The signed-in user's factors; [gated] calls of a user who has a factor need a live MFA token.
     */
    private fun withFactors(call: Call, gated: Boolean = false, then: (LanviraAuth.User, Factors) -> Reply): Reply =
        auth.withUser(call) { user ->
            val f = factors.getOrPut(user.id) { Factors() }
            val token = call.header("lanvira-mfa-token")
            val live = tokens[token ?: ""]?.let { (userId, until) -> userId == user.id && until > System.currentTimeMillis() } == true
            when {
                !gated || f.verifiedAt.isEmpty() || live -> then(user, f)
                token == null -> Reply.error(403, "mfa_verification_required", "Verify a second factor first")
                else -> Reply.error(403, "mfa_token_invalid", "The MFA token is not good")
            }
        }

    private fun token(userId: String): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = userId to System.currentTimeMillis() + 15 * 60_000
        return Reply.ok(buildJsonObject { put("token", token) })
    }

    /** RFC 6238: HMAC-SHA1 over the 30-second step, six digits; the step before and after count too. */
    private fun totpGood(secret: ByteArray, code: String): Boolean {
        val step = System.currentTimeMillis() / 30_000
        return (step - 1..step + 1).any { counter ->
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
                .doFinal(java.nio.ByteBuffer.allocate(8).putLong(counter).array())
            val offset = hash.last().toInt() and 0x0f
            val value = java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff
            "%06d".format(value % 1_000_000) == code
        }
    }

    private fun base32(bytes: ByteArray): String {
        val bits = bytes.joinToString("") { (it.toInt() and 0xff).toString(2).padStart(8, '0') }
        return bits.chunked(5).joinToString("") { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[it.padEnd(5, '0').toInt(2)].toString() }
    }

    private fun invalidCode() = Reply.error(401, "invalid_mfa_code", "Invalid MFA code")

    private fun notEnrolled() = Reply.error(400, "mfa_method_not_enrolled", "This factor is not enrolled")

    private fun now() = System.currentTimeMillis() / 1000

    private fun Call.text(name: String): String = (Json.parseToJsonElement(body).jsonObject[name] as? JsonPrimitive)?.content ?: ""
}
