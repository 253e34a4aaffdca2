/*
 * Exercises second-factor enrolment, verification and removal through the SDK instance the
 * application holds, against the service at the lanvira.url system property. Tests sign in by
 * email code or passkey and read each one-time code back from the service's last-code endpoint.
 * SDK calls run through sdk so that main-thread work keeps flowing. TOTP codes are computed
 * locally from the enrolled secret.
 */
package io.lanvira

import com.ixmerio.app.IxmeRioApplication
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Bundle
import eleven.stubs.PasskeyProvider
import eleven.stubs.Stubs
import io.lanvira.auth.LinkedAccount
import io.lanvira.auth.LanviraUser
import io.lanvira.auth.MfaMethod
import io.lanvira.auth.mfa.MfaConfig
import io.lanvira.network.LanviraApiException
import java.net.URI
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager

/**
 * Second factors through the SDK as the app holds it (IxmeRioApplication.lanvira), against the
 * sign-in service's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LanviraMfaTest {
    private val lanvira get() = (RuntimeEnvironment.getApplication() as IxmeRioApplication).lanvira

    @Before
    fun startStandIns() = Stubs.startAll()

    private fun lastCode(to: String) =
        URI((System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + "/test/lanvira/last-code/$to").toURL().readText().substringAfter("\"code\":\"").substringBefore('"')

    /** SDK calls off the main thread while the main looper runs, as on a device. */
    private fun <T> sdk(block: suspend () -> T): T {
        lanvira
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        // Polls every 5 ms and drains the main looper each time. Without this, SDK work posted to
        // the main thread would never run and the call could wait forever.
        while (!call.isCompleted) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
        // The call has already finished, so await returns at once and rethrows any failure from
        // block.
        return runBlocking { call.await() }
    }

    private suspend fun signIn(email: String): LanviraUser {
        lanvira.email.sendCode(email).getOrThrow()
        return lanvira.email.loginWithCode(lastCode(email)).getOrThrow()
    }

    /** The RFC 6238 code an authenticator app shows now for a base32 [secret]. */
    private fun totpCode(secret: String): String {
        // Each base32 character becomes its 5-bit index in the alphabet, zero-padded. A
        // 32-character secret gives 160 bits.
        val bits = secret.map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(it).toString(2).padStart(5, '0') }.joinToString("")
        // Cuts the bits into bytes and drops a trailing partial byte. 160 bits give 20 bytes,
        // while 26 characters give 130 bits and 16 bytes.
        val key = bits.chunked(8).filter { it.length == 8 }.map { it.toInt(2).toByte() }.toByteArray()
        // HMAC-SHA1 over the count of 30-second steps since the epoch, written as an 8-byte
        // big-endian counter.
        val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
            .doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // Dynamic truncation: the low 4 bits of the last hash byte pick an offset. Four bytes from
        // that offset are read big-endian with the sign bit cleared, and the last six decimal
        // digits are kept, zero-padded.
        return "%06d".format((ByteBuffer.wrap(hash, hash.last().toInt() and 15, 4).int and 0x7fffffff) % 1_000_000)
    }

    private suspend fun enrolSms(user: LanviraUser, phone: String): LanviraUser {
        user.mfa.sms.enroll.sendCode(phone).getOrThrow()
        return user.mfa.sms.enroll.submit(lastCode(phone), phone).getOrThrow()
    }

    @Test
    fun enrolsTotpAndVerifiesAComputedCode() = sdk {
        val totp = signIn("kim@example.com").mfa.totp
        val secret = totp.enroll.generateSecret().getOrThrow().secret
        assertEquals(listOf(MfaMethod.Totp::class), totp.enroll.submit(totpCode(secret)).getOrThrow().mfaMethods.map { it::class })
        // Adding 500,000 modulo 1,000,000 always gives a different six-digit code: 123456 becomes
        // 623456, and 700000 becomes 200000.
        val wrong = "%06d".format((totpCode(secret).toInt() + 500_000) % 1_000_000)
        assertEquals(401, (totp.verify.submit(wrong).exceptionOrNull() as LanviraApiException).statusCode)
        assertTrue(totp.verify.submit(totpCode(secret)).isSuccess)
    }

    @Test
    fun enrolsAndVerifiesSms() = sdk {
        val user = enrolSms(signIn("lou@example.com"), "+15550003333")
        assertEquals(listOf(MfaMethod.Sms::class), user.mfaMethods.map { it::class })
        user.mfa.sms.verify.sendCode().getOrThrow()
        assertTrue(user.mfa.sms.verify.submit(lastCode("+15550003333")).isSuccess)
    }

    @Test
    fun aCallThatNeedsMfaPromptsAndPassesOnceVerified() = sdk {
        // With SMS enrolled, adding TOTP needs a verified second factor: the app is asked for it.
        val user = enrolSms(signIn("max@example.com"), "+15550004444")
        // Records the id of each user the prompt is raised for. Exactly one entry, the signed-in
        // user, is expected.
        val prompted = mutableListOf<String>()
        lanvira.mfa.setConfig(
            MfaConfig({ asked ->
                prompted += asked.id
                // Answers the prompt in its own coroutine so the callback returns right away.
                // Verification then runs through the user handed to the callback.
                CoroutineScope(Dispatchers.IO).launch {
                    asked.mfa.sms.verify.sendCode().getOrThrow()
                    asked.mfa.sms.verify.submit(lastCode("+15550004444")).getOrThrow()
                    // Lets the calls held back for the second factor continue now that SMS is
                    // verified.
                    lanvira.mfa.resumeBlockedActions()
                }
            }),
        )
        // This is expected to succeed only after the prompt path above has verified SMS and
        // resumed.
        assertTrue(user.mfa.totp.enroll.generateSecret().isSuccess)
        assertEquals(listOf(user.id), prompted)
    }

    @Test
    fun enrolsVerifiesAndRemovesAPasskey() {
        // The stand-in provider as the device's passkey provider (see LanviraSignInTest).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).services = arrayOf(
            ServiceInfo().apply {
                name = PasskeyProvider::class.java.name
                packageName = app.packageName
                applicationInfo = app.applicationInfo
                // Inside apply, name is the ServiceInfo field set just above, so the provider key
                // is PasskeyProvider's class name.
                metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", name) }
            },
        )
        // The provider setup above runs on the test thread before any SDK call.
        sdk {
            val user = lanvira.passkey.signup("eleven.example", "Ada").getOrThrow()
            val passkey = (user.linkedAccounts.single() as LinkedAccount.PasskeyAccount).credentialId
            // The credential that signup linked becomes the only MFA method once enrolled.
            assertEquals(listOf(MfaMethod.Passkey::class), user.mfa.passkeys.enroll.submit(listOf(passkey)).getOrThrow().mfaMethods.map { it::class })
            user.mfa.passkeys.verify.submit("eleven.example").getOrThrow()
            assertEquals(emptyList<MfaMethod>(), user.mfa.passkeys.unenroll(false).getOrThrow().mfaMethods)
        }
    }

    @Test
    fun removesAMethod() = sdk {
        val user = enrolSms(signIn("ned@example.com"), "+15550005555")
        user.mfa.sms.verify.sendCode().getOrThrow()
        // Unenrolling follows a fresh SMS verification.
        user.mfa.sms.verify.submit(lastCode("+15550005555")).getOrThrow()
        assertEquals(emptyList<MfaMethod>(), user.mfa.sms.unenroll().getOrThrow().mfaMethods)
    }
}
