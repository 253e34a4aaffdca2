package com.ixmerio.app

import android.app.KeyguardManager
import android.content.Intent
import com.ixmerio.app.auth.DeviceCredentialActivity
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.auth.WalletChain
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
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/** Runs the app (settle), its clock moving 20 ms a turn, while the SDK works on other threads. */
internal fun awaitApp(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        settle(20)
        Thread.sleep(5)
    }
}

/** Signs in by email code with an SDK of its own, as an earlier run of the app did, and gives the user id. */
internal fun signInEarlier(email: String): String {
    Stubs.startAll()
    val app = RuntimeEnvironment.getApplication()
    val earlier = LanviraImpl(app, LanviraConfig(BuildConfig.LANVIRA_APP_ID, BuildConfig.LANVIRA_CLIENT_ID, LanviraLogLevel.NONE))
    val call = CoroutineScope(Dispatchers.IO).async {
        earlier.email.sendCode(email).getOrThrow()
        val connection = URI((System.getProperty("lanvira.url") ?: "http://127.0.0.1:8789") + "/test/lanvira/last-code/$email")
            .toURL().openConnection() as HttpURLConnection
        val code = connection.inputStream.readBytes().decodeToString().substringAfter("\"code\":\"").substringBefore('"')
        earlier.email.loginWithCode(code).getOrThrow().id
    }
    while (!call.isCompleted) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    return runBlocking { call.await() }
}

internal fun secureDevice(secure: Boolean = true) {
    val keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager::class.java)
    shadowOf(keyguard).setIsDeviceSecure(secure)
}

/** Waits for the device's lock prompt the activity asks for, answers it, and hands the reply back. */
internal fun MainActivity.answerUnlock(answer: () -> Unit = ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully) {
    var request: Intent? = null
    awaitApp {
        request = generateSequence { shadowOf(this).nextStartedActivityForResult?.intent }
            .firstOrNull { it.component?.className == DeviceCredentialActivity::class.java.name }
        request != null
    }
    val started = requireNotNull(request)
    val prompt = Robolectric.buildActivity(DeviceCredentialActivity::class.java, started).setup().windowFocusChanged(true)
    awaitApp { prompt.get().isFinishing || ShadowBiometricPrompt.getCurrentPrompt() != null }
    if (!prompt.get().isFinishing) answer()
    awaitApp { prompt.get().isFinishing }
    shadowOf(this).receiveResult(started, shadowOf(prompt.get()).resultCode, shadowOf(prompt.get()).resultIntent)
    settle()
}

/** The app started with an earlier run's session and unlocked on a device with a screen lock. */
internal fun launchSignedIn(
    email: String = "user-${System.nanoTime()}@example.com",
    controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java),
): MainActivity {
    signInEarlier(email)
    secureDevice()
    val activity = controller.setup().get()
    activity.answerUnlock()
    // The lock prompt's start is not one a test looks for.
    shadowOf(activity).clearNextStartedActivities()
    awaitApp { activity.described("Home") != null }
    // The session's wallets come in once; a test's own wallet session set before would be replaced.
    awaitApp { (activity.application as IxmeRioApplication).auth.state.value.walletsReady }
    return activity
}

/** The signed-in user's own Solana wallet, the one the app's wallet session holds. */
internal val MainActivity.solanaWallet: UserWallet
    get() = (application as IxmeRioApplication).auth.state.value.wallets.first { it.chain == WalletChain.SOLANA }
