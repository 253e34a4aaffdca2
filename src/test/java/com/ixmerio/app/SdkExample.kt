package com.ixmerio.app

import eleven.stubs.Stubs
import io.lanvira.logging.LanviraLogLevel
import io.lanvira.sdk.LanviraConfig
import io.lanvira.sdk.LanviraImpl
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * README's SDK example: with the stand-ins started (stubs/), creates the sign-in SDK as a caller
 * would, signs in with an email code, creates the user's embedded Solana wallet, signs a message
 * with it, prints the user id, the wallet address and the signature, then logs out. Not part of the
 * test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        Stubs.startAll()
        val lanvira = LanviraImpl(
            RuntimeEnvironment.getApplication(),
            LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE),
        )
        sdk {
            val email = "example@example.com"
            lanvira.email.sendCode(email).getOrThrow()
            val user = lanvira.email.loginWithCode(lastCode(email)).getOrThrow()
            val wallet = user.createSolanaWallet(allowAdditional = false).getOrThrow()
            val signature = wallet.provider.signMessage("Hello from Eleven".toByteArray()).getOrThrow().signature
            println("User: ${user.id}")
            println("Wallet: ${wallet.address}")
            println("Signature: $signature")
            lanvira.logout()
        }
    }

    /** The stand-in's test-only call: the code it last sent to [email]. */
    private fun lastCode(email: String): String {
        val url = (System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + "/test/lanvira/last-code/$email"
        return (URI(url).toURL().openConnection() as HttpURLConnection).inputStream.readBytes().decodeToString()
            .substringAfter("\"code\":\"").substringBefore('"')
    }

    /** Runs SDK calls off the main thread while the main looper keeps running, as on a device. */
    private fun <T> sdk(block: suspend () -> T): T {
        val call = CoroutineScope(Dispatchers.IO).async { block() }
        while (!call.isCompleted) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
        return runBlocking { call.await() }
    }
}
