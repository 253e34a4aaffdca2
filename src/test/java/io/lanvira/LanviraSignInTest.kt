/*
 * Exercises sign-in, account linking and sessions through the SDK instance the application holds,
 * against the service at the lanvira.url system property. Sign-in covers email and SMS codes read
 * back from the service, an app-signed JWT, and Ethereum and Solana wallet signatures computed
 * here with Bouncy Castle. It also covers an OAuth redirect and a passkey provider registered in
 * the package. Restart cases build a second LanviraImpl over the same application to check what
 * the first one stored.
 */
package io.lanvira

import com.ixmerio.app.BuildConfig
import com.ixmerio.app.IxmeRioApplication
import eleven.stubs.Stubs
import io.lanvira.auth.AccountTransferRequiredException
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.LinkedAccount
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraApiException
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import kotlinx.coroutines.flow.MutableStateFlow
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import eleven.stubs.PasskeyProvider
import android.net.Uri
import io.lanvira.auth.oAuth.OAuthProvider
import io.lanvira.auth.siwe.SiweMessageParams
import io.lanvira.auth.siws.SiwsMessageParams
import io.lanvira.sdk.oAuth.LanviraRedirectActivity
import io.lanvira.wallet.ChainType
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.SecureRandom
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.net.URI
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

/**
 * Sign-in and sessions through the SDK as the app holds it (IxmeRioApplication.lanvira), against
 * the sign-in service's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LanviraSignInTest {
    /**
     * Each Robolectric test gets a fresh application, so sign-ins stored by one test do not reach
     * the next.
     */
    private val app = RuntimeEnvironment.getApplication() as IxmeRioApplication
    private val lanvira: Lanvira get() = app.lanvira

    @Before
    fun startStandIns() = Stubs.startAll()

    /** The stand-in's test-only call: the code it last sent to an address or number. */
    private fun lastCode(to: String): String = standIn("GET", "/test/lanvira/last-code/$to").substringAfter("\"code\":\"").substringBefore('"')

    /**
     * Calls the service directly, outside the SDK, with the app and client id headers and an
     * optional bearer token.
     */
    private fun standIn(method: String, path: String, bearer: String? = null): String {
        val connection = URI((System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + path).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("lanvira-app-id", BuildConfig.LANVIRA_APP_ID)
        connection.setRequestProperty("lanvira-client-id", BuildConfig.LANVIRA_CLIENT_ID)
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        // A POST sends an empty body by enabling output and closing the stream without writing.
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.close()
        }
        // Error statuses come back as text such as "HTTP 401" instead of throwing, so tests can
        // compare them directly.
        return if (connection.responseCode < 400) connection.inputStream.readBytes().decodeToString() else "HTTP ${connection.responseCode}"
    }

    /**
     * Runs SDK calls off the main thread while the main looper keeps running, as on a device: the
     * SDK resumes some work on the main thread.
     */
    private fun <T> sdk(block: suspend () -> T): T {
        // Reads the SDK on the test thread before the IO coroutine starts.
        lanvira
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        // Draining the main looper every 5 ms keeps main-thread work moving while the test thread
        // waits.
        while (!call.isCompleted) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        // The call is already complete, so await returns at once and rethrows any failure from
        // block.
        return runBlocking { call.await() }
    }

    private suspend fun signInByEmail(email: String): LanviraUser {
        lanvira.email.sendCode(email).getOrThrow()
        // The code is fetched only after sendCode succeeded, so it is the one just issued.
        return lanvira.email.loginWithCode(lastCode(email)).getOrThrow()
    }

    @Test
    fun becomesReadySignedOut() = sdk {
        // The auth state is read only after awaitReady returns.
        lanvira.awaitReady()
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
        assertFalse(lanvira.hasPersistedAuthCredentials())
    }

    @Test
    fun signsInWithAnEmailCode() = sdk {
        val user = signInByEmail("ada@example.com")
        // User ids issued by the service start with user-.
        assertTrue((lanvira.getAuthState() as AuthState.Authenticated).user.id.startsWith("user-"))
        assertEquals(listOf(LinkedAccount.EmailAccount("ada@example.com")), user.linkedAccounts)
    }

    @Test
    fun signsInWithAnSmsCode() = sdk {
        lanvira.sms.sendCode("+15550001111").getOrThrow()
        val user = lanvira.sms.loginWithCode(lastCode("+15550001111")).getOrThrow()
        assertEquals(listOf(LinkedAccount.PhoneAccount("+15550001111")), user.linkedAccounts)
    }

    @Test
    fun aWrongCodeIsRefused() = sdk {
        lanvira.email.sendCode("bob@example.com").getOrThrow()
        // Turns a code in 100000–999999 into the next one, wrapping around, so it never matches.
        // 482913 gives 482914, and 999999 gives 100000.
        val wrong = ((lastCode("bob@example.com").toInt() - 100_000 + 1) % 900_000 + 100_000).toString()
        // With the email passed as well, the login is refused with 401 and the SDK stays signed
        // out.
        val failure = lanvira.email.loginWithCode(wrong, "bob@example.com").exceptionOrNull() as LanviraApiException
        assertEquals(401, failure.statusCode)
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
    }

    @Test
    fun signsInWithTheAppsOwnJwt() = sdk {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        // A JWT header and payload, each base64url-encoded without padding and joined by a dot.
        val unsigned = encoder.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." + encoder.encodeToString("""{"sub":"eleven-42"}""".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("eleven-custom-jwt-test-secret".toByteArray(), "HmacSHA256")) }
        // The provider appends an HMAC-SHA256 of header.payload under the test's fixed key as the
        // third part. doFinal resets the Mac, so every call yields the same token.
        lanvira.customAuth.setTokenProvider { unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray())) }
        val user = lanvira.customAuth.loginWithCustomAccessToken().getOrThrow()
        // The payload's sub becomes the custom account's id.
        assertEquals(listOf(LinkedAccount.CustomAuth("eleven-42", null, null)), user.linkedAccounts)
    }

    @Test
    fun keepsTheSessionAcrossARestartAndRefreshesAnExpiredToken() {
        // Tokens that live 30 s are already due for refresh (the SDK refreshes a minute early).
        standIn("POST", "/test/lanvira/access-token-seconds/30")
        try {
            // Signs in with short-lived tokens. The second LanviraImpl over the same application
            // then picks up the stored session.
            val userId = sdk { signInByEmail("cy@example.com").id }
            val restarted = LanviraImpl(app, LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE))
            sdk {
                val user = (restarted.getAuthState() as AuthState.Authenticated).user
                assertEquals(userId, user.id)
                val first = user.getAccessToken().getOrThrow()
                val second = user.getAccessToken().getOrThrow()
                // Because refreshing is already due, each getAccessToken call fetches a new token,
                // so the two differ.
                assertNotEquals(first, second)
                // The refreshed token is accepted by the service for the same user.
                assertTrue(standIn("GET", "/api/v1/users/me", second).contains(userId))
            }
        } finally {
            // Restores long-lived tokens for later tests, even when an assertion above fails.
            standIn("POST", "/test/lanvira/access-token-seconds/3600")
        }
    }

    @Test
    fun aSessionTheServiceRejectsIsDroppedAtRestart() {
        val token = sdk { signInByEmail("gus@example.com").getAccessToken().getOrThrow() }
        // Ends the session on the service alone, leaving the SDK's stored credentials untouched.
        standIn("POST", "/api/v1/sessions/logout", token)
        val restarted = LanviraImpl(app, LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE))
        sdk {
            // At restart the stored session is rejected, so the new instance is signed out and has
            // no stored credentials.
            assertEquals(AuthState.Unauthenticated, restarted.getAuthState())
            assertFalse(restarted.hasPersistedAuthCredentials())
        }
    }

    @Test
    fun anOfflineStartKeepsTheSessionUnverifiedUntilTheNetworkReturns() {
        val userId = sdk { signInByEmail("hal@example.com").id }
        // Its current value and its change flow both read one state flow, which starts
        // disconnected.
        val network = object : NetworkStateManager {
            val state = MutableStateFlow(NetworkState.Disconnected)
            override val current get() = state.value
            override fun observeNetworkChanges() = state
        }
        val restarted = LanviraImpl(app, LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE, networkStateManager = network))
        sdk {
            // Offline, the restored session is kept but not confirmed with the service.
            assertEquals(AuthState.AuthenticatedUnverified(Unit), restarted.getAuthState())
            network.state.value = NetworkState.Connected
            // The state is switched to connected before onNetworkRestored, so the check it
            // triggers sees the network up.
            restarted.onNetworkRestored()
            assertEquals(userId, (restarted.getAuthState() as AuthState.Authenticated).user.id)
        }
    }

    @Test
    fun movesAnAccountThatBelongsToAnotherUser() = sdk {
        // This leaves the first email owned by a separate user.
        signInByEmail("ivy@example.com")
        lanvira.logout()
        val user = signInByEmail("jon@example.com")
        lanvira.email.sendCode("ivy@example.com").getOrThrow()
        val code = lastCode("ivy@example.com")
        // Linking an email owned by another user fails with a transfer request that carries a
        // nonce and that user.
        val required = lanvira.email.linkWithCode(code, "ivy@example.com").exceptionOrNull() as AccountTransferRequiredException
        assertEquals("ivy@example.com", required.conflictingUser.displayName)
        // The same code is reused together with the nonce to move the account.
        lanvira.email.transferWithCode(required.nonce, code, "ivy@example.com").getOrThrow()
        // The user object from sign-in already lists both emails, so the SDK updates it in place.
        assertEquals(listOf(LinkedAccount.EmailAccount("jon@example.com"), LinkedAccount.EmailAccount("ivy@example.com")), user.linkedAccounts)
    }

    @Test
    fun refreshesTheUser() = sdk {
        val user = signInByEmail("dee@example.com")
        // refresh succeeds and leaves the linked accounts as they were.
        assertTrue(user.refresh().isSuccess)
        assertEquals(listOf(LinkedAccount.EmailAccount("dee@example.com")), user.linkedAccounts)
    }

    @Test
    fun logsOutHereAndOnTheService() = sdk {
        val token = signInByEmail("eve@example.com").getAccessToken().getOrThrow()
        lanvira.logout()
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
        assertFalse(lanvira.hasPersistedAuthCredentials())
        // The old token is refused by the service, so logout also ended the session there.
        assertEquals("HTTP 401", standIn("GET", "/api/v1/users/me", token))
    }

    @Test
    fun linksUpdatesAndUnlinksAccounts() = sdk {
        val user = signInByEmail("fay@example.com")
        lanvira.sms.sendCode("+15550002222").getOrThrow()
        lanvira.sms.linkWithCode(lastCode("+15550002222"), "+15550002222").getOrThrow()
        lanvira.email.sendCode("fay@new.example.com").getOrThrow()
        // updateWithCode replaces the email account in its place in the list rather than adding a
        // second one.
        lanvira.email.updateWithCode(lastCode("fay@new.example.com"), "fay@new.example.com").getOrThrow()
        assertEquals(
            listOf(LinkedAccount.EmailAccount("fay@new.example.com"), LinkedAccount.PhoneAccount("+15550002222")),
            user.linkedAccounts,
        )
        // Unlinking the phone leaves only the updated email.
        lanvira.sms.unlink("+15550002222").getOrThrow()
        assertEquals(listOf(LinkedAccount.EmailAccount("fay@new.example.com")), user.linkedAccounts)
    }

    private val secp256k1 = CustomNamedCurves.getByName("secp256k1")

    /**
     * Keccak-256 with Keccak padding, as Ethereum hashes, rather than SHA3-256. Returns the
     * 32-byte digest.
     */
    private fun keccak(bytes: ByteArray) = KeccakDigest(256).run { update(bytes, 0, bytes.size); ByteArray(32).also { doFinal(it, 0) } }

    /** personal_sign (EIP-191) with the key [d], as an Ethereum wallet signs: r ‖ s ‖ v in hex. */
    private fun personalSign(d: BigInteger, message: String): String {
        // The message length in the prefix counts UTF-8 bytes, so "hi" is hashed as the prefix,
        // then 2, then hi.
        val e = BigInteger(1, keccak("\u0019Ethereum Signed Message:\n${message.toByteArray().size}".toByteArray() + message.toByteArray()))
        val n = secp256k1.n
        while (true) {
            // ECDSA with a fresh random k: r is the x coordinate of k·G mod n, and s = k⁻¹(e +
            // r·d) mod n.
            val k = BigInteger(256, SecureRandom()).mod(n)
            val point = secp256k1.g.multiply(k).normalize()
            val r = point.affineXCoord.toBigInteger().mod(n)
            val s = k.modInverse(n).multiply(e.add(r.multiply(d))).mod(n)
            // Retries on zero values and on an x at or above n, because v below can only encode y
            // parity for a point whose x equals r.
            if (k.signum() == 0 || r.signum() == 0 || s.signum() == 0 || point.affineXCoord.toBigInteger() >= n) continue
            // v is 27 or 28 by the parity of y, which lets the verifier recover the public key
            // from the signature.
            val v = 27 + if (point.affineYCoord.toBigInteger().testBit(0)) 1 else 0
            // 32 bytes of r, 32 of s and one byte of v make 65 bytes, 130 hex digits after 0x.
            return "0x" + (fixed(r) + fixed(s) + byteArrayOf(v.toByte())).joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * BigInteger bytes may start with a sign byte or be shorter than 32. takeLast drops the former
     * and zero padding fills the latter, so the result is always 32 bytes.
     */
    private fun fixed(value: BigInteger) = value.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /**
     * Base58 of the bytes read as one unsigned number, with each leading zero byte becoming '1'.
     * For example, bytes 0, 0, 58 give 1121.
     */
    private fun base58(bytes: ByteArray): String {
        var value = BigInteger(1, bytes)
        val text = StringBuilder()
        // Digits come out least significant first, so the text is reversed at the end.
        while (value.signum() > 0) value.divideAndRemainder(BigInteger.valueOf(58)).let { (rest, digit) ->
            text.append("123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"[digit.toInt()]); value = rest
        }
        return "1".repeat(bytes.takeWhile { it == 0.toByte() }.size) + text.reverse()
    }

    @Test
    fun signsInWithAnEthereumWallet() {
        val d = BigInteger(256, SecureRandom()).mod(secp256k1.n)
        // The uncompressed public point: 65 bytes, starting with the 0x04 tag.
        val key = secp256k1.g.multiply(d).normalize().getEncoded(false)
        // The address is the last 20 bytes of the Keccak hash of X‖Y, in lowercase hex.
        val address = "0x" + keccak(key.copyOfRange(1, key.size)).takeLast(20).joinToString("") { "%02x".format(it) }
        // The "1" here reappears as the eip155:1 chain id on the linked account.
        val params = SiweMessageParams("eleven.example", "https://eleven.example", "1", address)
        sdk {
            val message = lanvira.siwe.generateMessage(params).getOrThrow()
            val user = lanvira.siwe.login(message, personalSign(d, message), params).getOrThrow()
            assertEquals(listOf(LinkedAccount.ExternalWalletAccount(address, "eip155:1", ChainType.Ethereum, null)), user.linkedAccounts)
        }
    }

    @Test
    fun signsInWithASolanaWallet() {
        val key = Ed25519PrivateKeyParameters(SecureRandom())
        // The address is the base58 form of the 32-byte Ed25519 public key.
        val address = base58(key.generatePublicKey().encoded)
        val params = SiwsMessageParams("eleven.example", "https://eleven.example", address)
        sdk {
            val message = lanvira.siws.generateMessage(params).getOrThrow()
            // Signs the message's UTF-8 bytes, and the signature is then sent in standard Base64.
            val signature = Ed25519Signer().run { init(true, key); update(message.toByteArray(), 0, message.toByteArray().size); generateSignature() }
            val user = lanvira.siws.login(message, Base64.getEncoder().encodeToString(signature), params).getOrThrow()
            assertEquals(listOf(LinkedAccount.ExternalWalletAccount(address, "solana:mainnet", ChainType.Solana, null)), user.linkedAccounts)
        }
    }

    @Test
    fun signsInWithGoogle() {
        // Starts the OAuth login on an IO coroutine. It finishes only after the redirect below is
        // delivered.
        val login = CoroutineScope(Dispatchers.IO).async { lanvira.oAuth.login(OAuthProvider.Google, BuildConfig.LANVIRA_URL_SCHEME) }
        // The first activity the SDK starts is used to build the redirect activity. The next one
        // started carries the authorize URL as its data.
        val redirect = Robolectric.buildActivity(LanviraRedirectActivity::class.java, startedActivity()).create()
        // The browser opens the service's authorize page, which sends it back to the app's scheme.
        val page = URI(startedActivity().data.toString()).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, a URL in the app's scheme, can be
        // handed to the redirect activity.
        page.instanceFollowRedirects = false
        redirect.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        // The main looper is drained until the login coroutine finishes.
        while (!login.isCompleted) ShadowLooper.idleMainLooper()
        val account = runBlocking { login.await() }.getOrThrow().linkedAccounts.single() as LinkedAccount.GoogleOAuthAccount
        assertTrue(account.email.endsWith("@google.example"))
    }

    private fun startedActivity(): Intent {
        while (true) {
            ShadowLooper.idleMainLooper()
            // nextStartedActivity removes the intent it returns, so successive calls see
            // successive launches.
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(5)
        }
    }

    @Test
    fun signsUpAndInWithAPasskey() {
        // The device's passkey provider: no system credential service here, and the stand-in
        // provider registered as the manifest's provider service would be.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).services = arrayOf(
            ServiceInfo().apply {
                name = PasskeyProvider::class.java.name
                packageName = app.packageName
                applicationInfo = app.applicationInfo
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", PasskeyProvider::class.java.name) }
            },
        )
        sdk {
            val userId = lanvira.passkey.signup("eleven.example", "Ada").getOrThrow().id
            lanvira.logout()
            // After logout, a passkey login with the same relying party id returns the user
            // created by signup.
            assertEquals(userId, lanvira.passkey.login("eleven.example").getOrThrow().id)
        }
    }
}
