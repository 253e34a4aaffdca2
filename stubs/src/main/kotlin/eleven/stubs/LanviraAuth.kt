// Stands in for the sign-in side of the Lanvira service (its auth API under /api/v1/ on
// 127.0.0.1:8789, see LanviraService): one-time codes by email and SMS, the app's own JWTs, Sign-In
// with Ethereum and with Solana (a nonce, then the signed message, checked), OAuth (its own authorize
// page, which redirects to the app's scheme with a code), passkeys, sessions (refresh, users/me,
// logout) and linking, unlinking, updating and transferring accounts. Users and sessions are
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

internal class LanviraAuth(private val origin: String, private val customJwtSecret: (String) -> String?) {
    /**
     * One account linked to a user: kind (email, phone, custom_auth, ethereum, solana, an OAuth
     * provider, passkey) and its value (address, number, subject or credential id).
     */
    internal data class Account(val type: String, val value: String)

    private class OAuthFlow(val provider: String, val redirectTo: String, val codeChallenge: String, val state: String)

    internal class User(val id: String, val accounts: MutableList<Account> = mutableListOf())

    private val users = ConcurrentHashMap<String, User>()
    private val codes = ConcurrentHashMap<String, String>()
    private val nonces = ConcurrentHashMap<String, String>()
    private val oauthFlows = ConcurrentHashMap<String, OAuthFlow>()
    private val oauthCodes = ConcurrentHashMap<String, OAuthFlow>()

    /** Accounts another user holds that a link asked for: nonce → the account. */
    private val transfers = ConcurrentHashMap<String, Account>()

    /** Passkey challenges given out (challenge → relying party), and the registered passkeys. */
    private val passkeyChallenges = ConcurrentHashMap<String, String>()

    private class Passkey(val publicKey: ByteArray, val userId: String)

    private val passkeys = ConcurrentHashMap<String, Passkey>()
    private val accessTokens = ConcurrentHashMap<String, String>()

    /** Second factors (LanviraMfa). */
    private val mfa = LanviraMfa(this)
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }

    /** How long new access tokens live (a test can shorten it to see the SDK refresh). */
    @Volatile
    var accessTokenSeconds: Long = 3600

    /** The embedded wallets (LanviraWallets): a wallet account's JSON, by wallet id. */
    var walletJson: (String) -> JsonObject = { JsonObject(emptyMap()) }

    /** The signed-in user a call's bearer token names. */
    fun userIdOf(call: Call): String? = accessTokens[call.bearer() ?: ""]

    fun linkWallet(userId: String, walletId: String) {
        users.getValue(userId).accounts += Account("embedded_wallet", walletId)
    }

    fun routes(routes: Routes, appOf: (Call) -> Reply?) {
        routes.apply {
            for ((path, kind, field) in listOf(Triple("passwordless", "email", "email"), Triple("passwordless_sms", "phone", "phoneNumber"))) {
                on("POST", "/api/v1/$path/init") { call -> appOf(call) ?: sendCode(call.json()[field]) }
                on("POST", "/api/v1/$path/authenticate") { call ->
                    appOf(call) ?: call.json().let { body -> withCode(body[field], body["code"]) { signIn(Account(kind, it)) } }
                }
                on("POST", "/api/v1/$path/link") { call ->
                    appOf(call) ?: withUser(call) { user ->
                        call.json().let { body -> transferRequired(kind, body[field], body["code"]) ?: withCode(body[field], body["code"]) { user.accounts += Account(kind, it); Reply.ok(userJson(user)) } }
                    }
                }
                on("POST", "/api/v1/$path/transfer") { call ->
                    appOf(call) ?: withUser(call) { user -> call.json().let { body -> transfer(user, kind, body[field], body["code"], body["nonce"]) } }
                }
            }
            on("POST", "/api/v1/custom_jwt_account/authenticate") { call -> appOf(call) ?: customJwt(call) }
            for (chain in listOf("siwe", "siws")) {
                on("POST", "/api/v1/$chain/init") { call ->
                    appOf(call) ?: call.json()["address"]?.let { address ->
                        val nonce = UUID.randomUUID().toString().replace("-", "")
                        nonces[address.lowercase()] = nonce
                        Reply.ok(buildJsonObject { put("nonce", nonce) })
                    } ?: Reply.error(400, "invalid_request", "No wallet address")
                }
                on("POST", "/api/v1/$chain/authenticate") { call -> appOf(call) ?: walletSignIn(chain, call.json()) }
            }
            on("POST", "/api/v1/oauth/init") { call -> appOf(call) ?: oauthInit(call.json()) }
            on("POST", "/api/v1/passkeys/register/init") { call -> appOf(call) ?: passkeyOptions(call.json()["relying_party"], register = true) }
            on("POST", "/api/v1/passkeys/authenticate/init") { call -> appOf(call) ?: passkeyOptions(call.json()["relying_party"], register = false) }
            on("POST", "/api/v1/passkeys/register") { call -> appOf(call) ?: passkeyRegister(call) }
            on("POST", "/api/v1/passkeys/authenticate") { call -> appOf(call) ?: passkeySignIn(call) }
            on("GET", "/oauth/authorize") { call -> oauthAuthorize(call.query["state"]) }
            on("POST", "/api/v1/oauth/authenticate") { call -> appOf(call) ?: oauthSignIn(call.json()) }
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
        mfa.routes(routes, appOf)
    }

    internal fun sendCode(to: String?): Reply {
        if (to.isNullOrBlank()) return Reply.error(400, "invalid_request", "No address to send the code to")
        codes[to] = (random.nextInt(900_000) + 100_000).toString()
        return Reply.ok(buildJsonObject { put("success", true) })
    }

    /** A code is good once, and only for the address it was sent to. */
    internal fun withCode(to: String?, code: String?, then: (String) -> Reply): Reply {
        if (to == null || code == null || codes[to] != code) return Reply.error(401, "invalid_credentials", "Invalid or expired code")
        codes.remove(to)
        return then(to)
    }

    /**
     * Linking an account another user already has (with a good code) is refused with
     * account_transfer_required and a nonce; the code stays good for the transfer.
     */
    private fun transferRequired(kind: String, value: String?, code: String?): Reply? {
        val account = Account(kind, value ?: return null)
        if (code == null || codes[account.value] != code || users.values.none { account in it.accounts }) return null
        val nonce = UUID.randomUUID().toString()
        transfers[nonce] = account
        return Reply(
            409,
            buildJsonObject {
                put("error", "This account belongs to another user")
                put("code", "account_transfer_required")
                put(
                    "transferErrorData",
                    buildJsonObject {
                        put("nonce", nonce)
                        put("otherUser", buildJsonObject {})
                        put("account", buildJsonObject { put("displayName", account.value) })
                    },
                )
            },
        )
    }

    /** Moves the account named by the nonce from its user to [user]. */
    private fun transfer(user: User, kind: String, value: String?, code: String?, nonce: String?): Reply {
        val account = transfers[nonce ?: ""]
        if (account == null || account != Account(kind, value ?: "")) return Reply.error(400, "invalid_nonce", "No transfer with this nonce for this account")
        return withCode(value, code) {
            transfers.remove(nonce)
            users.values.forEach { other -> other.accounts.remove(account) }
            user.accounts += account
            Reply.ok(userJson(user))
        }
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

    /**
     * The signed message names the wallet (its second line) and the nonce the service gave that
     * wallet; the signature must be that wallet's.
     */
    private fun walletSignIn(chain: String, body: Map<String, String?>): Reply {
        val message = body["message"] ?: ""
        // Only the second line (the address) and the Nonce line are read. Unlike EIP-4361
        // verification, the message's domain, URI, chain ID and issued/expiration times are not
        // checked here.
        val address = message.lines().getOrNull(1)?.trim() ?: ""
        val nonce = message.lines().firstOrNull { it.trim().startsWith("Nonce: ") }?.trim()?.removePrefix("Nonce: ")
        if (nonce == null || nonces[address.lowercase()] != nonce) return Reply.error(401, "invalid_nonce", "The message's nonce was not issued for this wallet")
        val signed =
            if (chain == "siwe") LanviraSignatures.ethereumSigner(message, body["signature"] ?: "").equals(address, ignoreCase = true)
            else LanviraSignatures.solanaSigned(message, body["signature"] ?: "", address)
        if (!signed) return Reply.error(401, "invalid_signature", "The signature is not the wallet's")
        nonces.remove(address.lowercase())
        return signIn(Account(if (chain == "siwe") "ethereum" else "solana", address))
    }

    private fun oauthInit(body: Map<String, String?>): Reply {
        val provider = body["provider"] ?: ""
        if (provider !in setOf("google", "twitter", "discord", "telegram")) return Reply.error(400, "invalid_provider", "Unknown provider")
        val flow = OAuthFlow(provider, body["redirect_to"] ?: "", body["code_challenge"] ?: "", body["state_code"] ?: "")
        oauthFlows[flow.state] = flow
        return Reply.ok(buildJsonObject { put("url", "$origin/oauth/authorize?state=${flow.state}") })
    }

    /**
     * The provider's page: it signs the stand-in's user in at once and sends the browser back to
     * the app with a code for this flow.
     */
    private fun oauthAuthorize(state: String?): Reply {
        val flow = oauthFlows.remove(state ?: "") ?: return Reply.error(400, "invalid_state", "No OAuth flow with this state")
        val code = UUID.randomUUID().toString()
        oauthCodes[code] = flow
        return Reply.redirect("${flow.redirectTo}?lanvira_oauth_code=$code&lanvira_oauth_state=${flow.state}")
    }

    /** The code is good once, for its flow's state, with the verifier whose S256 is the challenge. */
    private fun oauthSignIn(body: Map<String, String?>): Reply {
        val flow = oauthCodes.remove(body["authorization_code"] ?: "") ?: return Reply.error(401, "invalid_code", "Unknown or used code")
        val challenge = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest((body["code_verifier"] ?: "").toByteArray()))
        if (body["state_code"] != flow.state || challenge != flow.codeChallenge) return Reply.error(401, "invalid_code", "The code does not match its flow")
        // The account's value is built from the flow's state and not from any provider answer, so
        // each sign-in under a fresh state makes a new user here. A provider's subject would stay
        // the same for the same person. For example, a state starting "abcd1234" gives the account
        // google-abcd1234.
        return signIn(Account(flow.provider, "${flow.provider}-" + flow.state.take(8)))
    }

    internal fun passkeyOptions(relyingParty: String?, register: Boolean): Reply {
        if (relyingParty.isNullOrBlank()) return Reply.error(400, "invalid_request", "No relying party")
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
        passkeyChallenges[challenge] = relyingParty
        val options = buildJsonObject {
            put("challenge", challenge)
            put("timeout", 60000)
            if (register) {
                put("rp", buildJsonObject { put("id", relyingParty); put("name", "Eleven") })
                val userHandle = Base64.getUrlEncoder().withoutPadding().encodeToString(UUID.randomUUID().toString().toByteArray())
                put("user", buildJsonObject { put("id", userHandle); put("name", userHandle); put("displayName", "") })
                put("pubKeyCredParams", buildJsonArray { add(buildJsonObject { put("type", "public-key"); put("alg", -7) }) })
                put("authenticatorSelection", buildJsonObject { put("residentKey", "required"); put("userVerification", "required") })
                put("attestation", "none")
            } else {
                put("rpId", relyingParty)
                put("userVerification", "required")
            }
        }
        return Reply.ok(buildJsonObject { put("options", options) })
    }

    /** clientDataJSON must carry a challenge this stand-in gave for [relyingParty], of [type]. */
    private fun passkeyClientData(response: JsonObject, type: String, relyingParty: String?): String? {
        val clientData = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(response.text("clientDataJSON")))).jsonObject
        val challenge = clientData.text("challenge")
        if (clientData.text("type") != type || passkeyChallenges.remove(challenge) != relyingParty) return null
        return challenge
    }

    private fun passkeyRegister(call: Call): Reply {
        val body = Json.parseToJsonElement(call.body).jsonObject
        val credential = body.getValue("authenticator_response").jsonObject
        val response = credential.getValue("response").jsonObject
        passkeyClientData(response, "webauthn.create", body.text("relying_party"))
            ?: return Reply.error(401, "invalid_challenge", "The passkey was not made for a challenge of this service")
        val publicKey = Base64.getUrlDecoder().decode(response.text("publicKey"))
        val account = Account("passkey", credential.text("id"))
        val user = User("user-" + UUID.randomUUID()).also { it.accounts += account; users[it.id] = it }
        passkeys[account.value] = Passkey(publicKey, user.id)
        return Reply.ok(session(user))
    }

    private fun passkeySignIn(call: Call): Reply {
        val body = Json.parseToJsonElement(call.body).jsonObject
        val credential = body.getValue("authenticator_response").jsonObject
        if (passkeys[credential.text("id")] == null) return Reply.error(401, "unknown_passkey", "No such passkey")
        val userId = passkeyAsserted(credential, body.text("relying_party"), body.text("challenge"))
            ?: return Reply.error(401, "invalid_assertion", "The passkey assertion does not verify")
        return Reply.ok(session(users.getValue(userId)))
    }

    /**
     * The user whose passkey made this assertion: it must sign this relying party's authenticator
     * data and a challenge given for it ([challenge], when the call names one); else null.
     */
    internal fun passkeyAsserted(credential: JsonObject, relyingParty: String, challenge: String? = null): String? {
        val response = credential.getValue("response").jsonObject
        val passkey = passkeys[credential.text("id")] ?: return null
        val given = passkeyClientData(response, "webauthn.get", relyingParty)
        val authenticatorData = Base64.getUrlDecoder().decode(response.text("authenticatorData"))
        val signedData = authenticatorData + java.security.MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(response.text("clientDataJSON")))
        val rpHash = java.security.MessageDigest.getInstance("SHA-256").digest(relyingParty.toByteArray())
        // Only the client data's type and challenge, the relying-party hash in the first 32 bytes
        // and the signature are checked. WebAuthn assertion verification also checks the flags
        // byte after that hash (user presence, and user verification when required, as these
        // options ask) and the client data's origin, and this stub reads neither.
        if (given == null || (challenge != null && given != challenge) || !authenticatorData.copyOfRange(0, 32).contentEquals(rpHash) ||
            !LanviraSignatures.passkeySigned(passkey.publicKey, signedData, Base64.getUrlDecoder().decode(response.text("signature")))
        ) {
            return null
        }
        return passkey.userId
    }

    internal fun withUser(call: Call, then: (User) -> Reply): Reply {
        // A token is accepted by map lookup alone and its exp claim is never read, so an access
        // token stays good past its exp until refresh or logout removes it. A JWT checked against
        // its exp would be refused at that point.
        val userId = accessTokens[call.bearer() ?: ""] ?: return Reply.error(401, "invalid_access_token", "Not signed in")
        return then(users.getValue(userId))
    }

    internal fun userJson(user: User) =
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
                                    "ethereum", "solana" -> {
                                        put("type", "wallet"); put("address", account.value); put("chain_type", account.type)
                                        put("chain_id", if (account.type == "ethereum") "eip155:1" else "solana:mainnet")
                                    }
                                    "google", "twitter", "discord" -> {
                                        put("type", "${account.type}_oauth"); put("subject", account.value)
                                        put("email", "${account.value}@${account.type}.example"); put("username", account.value)
                                    }
                                    "telegram" -> { put("type", "telegram"); put("telegram_user_id", account.value) }
                                    "embedded_wallet" -> walletJson(account.value).forEach { (name, value) -> put(name, value) }
                                    "passkey" -> { put("type", "passkey"); put("credential_id", account.value); put("verified_at", System.currentTimeMillis() / 1000) }
                                    else -> { put("type", "custom_auth"); put("custom_user_id", account.value) }
                                }
                            },
                        )
                    }
                },
            )
            put("mfa_methods", mfa.methodsJson(user.id))
        }

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}

private fun Call.json(): Map<String, String?> =
    runCatching { Json.parseToJsonElement(body).jsonObject.mapValues { (it.value as? JsonPrimitive)?.content } }.getOrDefault(emptyMap())

private fun JsonObject.text(name: String): String = (get(name) as? JsonPrimitive)?.content ?: ""

private fun Call.bearer(): String? = header("Authorization")?.removePrefix("Bearer ")
