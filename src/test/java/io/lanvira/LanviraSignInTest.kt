package io.lanvira

import com.ixmerio.app.BuildConfig
import com.ixmerio.app.IxmeRioApplication
import eleven.stubs.Stubs
import io.lanvira.auth.AuthState
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.LinkedAccount
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.LanviraApiException
import io.lanvira.sdk.Lanvira
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import java.net.HttpURLConnection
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
import org.robolectric.shadows.ShadowLooper

/**
 * Sign-in and sessions through the SDK as the app holds it (IxmeRioApplication.lanvira), against
 * the sign-in service's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LanviraSignInTest {
    private val app = RuntimeEnvironment.getApplication() as IxmeRioApplication
    private val lanvira: Lanvira get() = app.lanvira

    @Before
    fun startStandIns() = Stubs.startAll()

    /** The stand-in's test-only call: the code it last sent to an address or number. */
    private fun lastCode(to: String): String = standIn("GET", "/test/lanvira/last-code/$to").substringAfter("\"code\":\"").substringBefore('"')

    private fun standIn(method: String, path: String, bearer: String? = null): String {
        val connection = URI((System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + path).toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("lanvira-app-id", BuildConfig.LANVIRA_APP_ID)
        connection.setRequestProperty("lanvira-client-id", BuildConfig.LANVIRA_CLIENT_ID)
        bearer?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.close()
        }
        return if (connection.responseCode < 400) connection.inputStream.readBytes().decodeToString() else "HTTP ${connection.responseCode}"
    }

    /**
     * Runs SDK calls off the main thread while the main looper keeps running, as on a device: the
     * SDK resumes some work on the main thread.
     */
    private fun <T> sdk(block: suspend () -> T): T {
        lanvira
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        return runBlocking { call.await() }
    }

    private suspend fun signInByEmail(email: String): LanviraUser {
        lanvira.email.sendCode(email).getOrThrow()
        return lanvira.email.loginWithCode(lastCode(email)).getOrThrow()
    }

    @Test
    fun becomesReadySignedOut() = sdk {
        lanvira.awaitReady()
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
        assertFalse(lanvira.hasPersistedAuthCredentials())
    }

    @Test
    fun signsInWithAnEmailCode() = sdk {
        val user = signInByEmail("ada@example.com")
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
        val wrong = ((lastCode("bob@example.com").toInt() - 100_000 + 1) % 900_000 + 100_000).toString()
        val failure = lanvira.email.loginWithCode(wrong, "bob@example.com").exceptionOrNull() as LanviraApiException
        assertEquals(401, failure.statusCode)
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
    }

    @Test
    fun signsInWithTheAppsOwnJwt() = sdk {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val unsigned = encoder.encodeToString("""{"alg":"HS256"}""".toByteArray()) + "." + encoder.encodeToString("""{"sub":"eleven-42"}""".toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("eleven-custom-jwt-test-secret".toByteArray(), "HmacSHA256")) }
        lanvira.customAuth.setTokenProvider { unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.toByteArray())) }
        val user = lanvira.customAuth.loginWithCustomAccessToken().getOrThrow()
        assertEquals(listOf(LinkedAccount.CustomAuth("eleven-42", null, null)), user.linkedAccounts)
    }

    @Test
    fun keepsTheSessionAcrossARestartAndRefreshesAnExpiredToken() {
        // Tokens that live 30 s are already due for refresh (the SDK refreshes a minute early).
        standIn("POST", "/test/lanvira/access-token-seconds/30")
        try {
            val userId = sdk { signInByEmail("cy@example.com").id }
            val restarted = LanviraImpl(app, LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE))
            sdk {
                val user = (restarted.getAuthState() as AuthState.Authenticated).user
                assertEquals(userId, user.id)
                val first = user.getAccessToken().getOrThrow()
                val second = user.getAccessToken().getOrThrow()
                assertNotEquals(first, second)
                assertTrue(standIn("GET", "/api/v1/users/me", second).contains(userId))
            }
        } finally {
            standIn("POST", "/test/lanvira/access-token-seconds/3600")
        }
    }

    @Test
    fun refreshesTheUser() = sdk {
        val user = signInByEmail("dee@example.com")
        assertTrue(user.refresh().isSuccess)
        assertEquals(listOf(LinkedAccount.EmailAccount("dee@example.com")), user.linkedAccounts)
    }

    @Test
    fun logsOutHereAndOnTheService() = sdk {
        val token = signInByEmail("eve@example.com").getAccessToken().getOrThrow()
        lanvira.logout()
        assertEquals(AuthState.Unauthenticated, lanvira.getAuthState())
        assertFalse(lanvira.hasPersistedAuthCredentials())
        assertEquals("HTTP 401", standIn("GET", "/api/v1/users/me", token))
    }

    @Test
    fun linksUpdatesAndUnlinksAccounts() = sdk {
        val user = signInByEmail("fay@example.com")
        lanvira.sms.sendCode("+15550002222").getOrThrow()
        lanvira.sms.linkWithCode(lastCode("+15550002222"), "+15550002222").getOrThrow()
        lanvira.email.sendCode("fay@new.example.com").getOrThrow()
        lanvira.email.updateWithCode(lastCode("fay@new.example.com"), "fay@new.example.com").getOrThrow()
        assertEquals(
            listOf(LinkedAccount.EmailAccount("fay@new.example.com"), LinkedAccount.PhoneAccount("+15550002222")),
            user.linkedAccounts,
        )
        lanvira.sms.unlink("+15550002222").getOrThrow()
        assertEquals(listOf(LinkedAccount.EmailAccount("fay@new.example.com")), user.linkedAccounts)
    }
}
