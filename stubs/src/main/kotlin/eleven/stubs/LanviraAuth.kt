// Stands in for the sign-in side of the Lanvira service (its auth API under /api/v1/ on
// 127.0.0.1:8789, see LanviraService): one-time codes by email and SMS, the app's own JWTs, sessions
// (refresh, users/me, logout) and linking, unlinking and updating accounts. Users and sessions are
// kept in memory; access tokens are HS256 JWTs with a numeric exp, as the SDK decodes them.
package eleven.stubs

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json

internal class LanviraAuth(private val customJwtSecret: (String) -> String?) {
    /** One account linked to a user: kind (email, phone, custom_auth) and its value. */
    private data class Account(val type: String, val value: String)

    private class User(val id: String, val accounts: MutableList<Account> = mutableListOf())

    private val users = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }

    /** How long new access tokens live (a test can shorten it to see the SDK refresh). */
    @Volatile
    var accessTokenSeconds: Long = 3600

    fun routes(routes: Routes, appOf: (Call) -> Reply?) {
        routes.apply {
            for ((path, kind, field) in listOf(Triple("passwordless", "email", "email"), Triple("passwordless_sms", "phone", "phoneNumber"))) {
                on("POST", "/api/v1/$path/init") { call -> appOf(call) ?: sendCode(call.json()[field]) }
                on("POST", "/api/v1/$path/authenticate") { call ->
                    appOf(call) ?: call.json().let { body -> withCode(body[field], body["code"]) { signIn(Account(kind, it)) } }
                }
                on("POST", "/api/v1/$path/link") { call ->
                    appOf(call) ?: withUser(call) { user ->
                        call.json().let { body -> withCode(body[field], body["code"]) { user.accounts += Account(kind, it); Reply.ok(userJson(user)) } }
                    }
                }
            }
            on("POST", "/api/v1/custom_jwt_account/authenticate") { call -> appOf(call) ?: customJwt(call) }
            on("POST", "/api/v1/passwordless/unlink") { call -> appOf(call) ?: unlink(call, "email", call.json()["address"]) }
            on("POST", "/api/v1/passwordless_sms/unlink") { call -> appOf(call) ?: unlink(call, "phone", call.json()["phoneNumber"]) }
            on("POST", "/api/v1/passwordless/update") { call ->
                appOf(call) ?: call.json().let { body -> update(call, "email", body["oldAddress"], body["newAddress"], body["code"]) }
            }
            on("POST", "/api/v1/passwordless_sms/update") { call ->
                appOf(call) ?: call.json().let { body -> update(call, "phone", body["old_phone_number"], body["new_phone_number"], body["code"]) }
            }
            on("POST", "/api/v1/sessions") { call -> appOf(call) ?: refresh(call) }
            on("GET", "/api/v1/users/me") { call ->
                appOf(call) ?: withUser(call) { user -> Reply.ok(buildJsonObject { put("user", userJson(user)) }) }
            }
            on("POST", "/api/v1/sessions/logout") { call ->
                appOf(call) ?: withUser(call) { user ->
                    accessTokens.values.removeIf { it == user.id }
                    refreshTokens.values.removeIf { it == user.id }
                    Reply.ok()
                }
            }
            // Test-only: the code last sent to an address or number, and the access-token lifetime.
            on("GET", "/test/lanvira/last-code/{to}") { call ->
                codes[call.params.getValue("to")]?.let { Reply.ok(buildJsonObject { put("code", it) }) }
                    ?: Reply.error(404, "no_code", "No code was sent there")
            }
            on("POST", "/test/lanvira/access-token-seconds/{seconds}") { call ->
                accessTokenSeconds = call.params.getValue("seconds").toLong()
                Reply.ok()
            }
        }
    }

    private fun sendCode(to: String?): Reply {
        if (to.isNullOrBlank()) return Reply.error(400, "invalid_request", "No address to send the code to")
        codes[to] = (random.nextInt(900_000) + 100_000).toString()
        return Reply.ok(buildJsonObject { put("success", true) })
    }

    /** A code is good once, and only for the address it was sent to. */
    private fun withCode(to: String?, code: String?, then: (String) -> Reply): Reply {
        if (to == null || code == null || codes[to] != code) return Reply.error(401, "invalid_credentials", "Invalid or expired code")
        codes.remove(to)
        return then(to)
    }

    private fun signIn(account: Account): Reply {
        val user = users.values.firstOrNull { account in it.accounts }
            ?: User("user-" + UUID.randomUUID()).also { it.accounts += account; users[it.id] = it }
        return Reply.ok(session(user))
    }

    private fun session(user: User): JsonObject {
        val refresh = UUID.randomUUID().toString()
        val access = accessToken(user.id)
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return buildJsonObject {
            put("user", userJson(user))
            put("token", access)
            put("refresh_token", refresh)
            put("session_update_action", "set")
        }
    }

    private fun accessToken(userId: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val exp = System.currentTimeMillis() / 1000 + accessTokenSeconds
        val claims = encoder.encodeToString("""{"sub":"$userId","exp":$exp,"sid":"${UUID.randomUUID()}"}""".toByteArray())
        return "$header.$claims." + encoder.encodeToString(hmac(signingKey, "$header.$claims"))
    }

    private fun refresh(call: Call): Reply {
        val userId = refreshTokens.remove(call.json()["refresh_token"] ?: "")
            ?: return Reply.error(401, "invalid_refresh_token", "Unknown or used refresh token")
        accessTokens.remove(call.bearer())
        return Reply.ok(session(users.getValue(userId)))
    }

    /** The app's own JWT (HS256 with the app's secret in lanvira-apps.json) signs in its subject. */
    private fun customJwt(call: Call): Reply {
        val token = call.json()["token"] ?: ""
        val secret = customJwtSecret(call.header("lanvira-app-id") ?: "")
        val parts = token.split(".")
        if (secret == null || parts.size != 3 ||
            Base64.getUrlEncoder().withoutPadding().encodeToString(hmac(secret.toByteArray(), "${parts[0]}.${parts[1]}")) != parts[2]
        ) {
            return Reply.error(401, "invalid_custom_token", "The custom token's signature does not verify")
        }
        val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject
        val exp = claims["exp"]?.jsonPrimitive?.content?.toLongOrNull()
        if (exp != null && exp < System.currentTimeMillis() / 1000) return Reply.error(401, "invalid_custom_token", "The custom token expired")
        val subject = claims["sub"]?.jsonPrimitive?.content ?: return Reply.error(400, "invalid_custom_token", "The custom token has no sub")
        return signIn(Account("custom_auth", subject))
    }

    private fun unlink(call: Call, type: String, value: String?): Reply =
        withUser(call) { user ->
            if (!user.accounts.remove(Account(type, value ?: ""))) Reply.error(404, "account_not_found", "No such linked account")
            else Reply.ok(userJson(user))
        }

    private fun update(call: Call, type: String, old: String?, new: String?, code: String?): Reply =
        withUser(call) { user ->
            val index = user.accounts.indexOf(Account(type, old ?: ""))
            if (index < 0) Reply.error(404, "account_not_found", "No such linked account")
            else withCode(new, code) { user.accounts[index] = Account(type, it); Reply.ok(userJson(user)) }
        }

    private fun withUser(call: Call, then: (User) -> Reply): Reply {
        val userId = accessTokens[call.bearer() ?: ""] ?: return Reply.error(401, "invalid_access_token", "Not signed in")
        return then(users.getValue(userId))
    }

    private fun userJson(user: User) =
        buildJsonObject {
            put("id", user.id)
            put(
                "linked_accounts",
                buildJsonArray {
                    user.accounts.forEach { account ->
                        add(
                            buildJsonObject {
                                when (account.type) {
                                    "email" -> { put("type", "email"); put("email_address", account.value) }
                                    "phone" -> { put("type", "phone"); put("phone_number", account.value) }
                                    else -> { put("type", "custom_auth"); put("custom_user_id", account.value) }
                                }
                            },
                        )
                    }
                },
            )
            put("mfa_methods", buildJsonArray {})
        }

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}

private fun Call.json(): Map<String, String?> =
    runCatching { Json.parseToJsonElement(body).jsonObject.mapValues { (it.value as? JsonPrimitive)?.content } }.getOrDefault(emptyMap())

private fun Call.bearer(): String? = header("Authorization")?.removePrefix("Bearer ")
