package com.ixmerio.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.ixmerio.app.auth.AuthPhase
import com.ixmerio.app.auth.DeviceUnlockPhase
import com.ixmerio.app.auth.DeviceUnlockState
import com.ixmerio.app.auth.EntrySurface
import com.ixmerio.app.auth.entrySurface
import eleven.stubs.Stubs
import io.lanvira.sdk.oAuth.LanviraRedirectActivity
import java.net.HttpURLConnection
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowChoreographer

/** The entry surfaces from MainActivity against the sign-in stand-in: intro, sign-in, restore, unlock, log out. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The application Robolectric creates for the test, cast so its auth state can be checked
     * after each flow.
     */
    private val app = RuntimeEnvironment.getApplication() as IxmeRioApplication

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so its
     * first composition has run when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Activity starts come after SDK work on other threads, so this polls until one appears;
     * nextStartedActivity removes each intent it returns, so two calls in a row give the first
     * start and then the second.
     */
    private fun startedByApp(): Intent {
        var intent: Intent? = null
        awaitApp { intent = shadowOf(app as Application).nextStartedActivity; intent != null }
        return requireNotNull(intent)
    }

    @Test
    fun theIntroLeadsToTheSignInSurface() {
        Stubs.startAll()
        // Vsyncs as the clock moves: Robolectric's default vsync comes at once and moves the clock
        // itself, so the splash's fade would end within the launch. The setting is static.
        ShadowChoreographer.setPaused(true)
        try {
            // After only 20 ms of clock the splash still shows its title and introComplete is
            // false; awaitApp then moves the clock until the sign-in buttons appear, by which
            // point the intro has completed.
            val activity = launch()
            settle(20)
            assertNotNull(activity.described("Eleven"))
            assertTrue(!activity.introComplete)
            awaitApp { activity.described("Continue with Google") != null }
            assertNotNull(activity.described("Continue with Apple"))
            assertTrue(activity.introComplete)
        } finally {
            // Runs even when an assertion fails, so later tests in the same JVM get Robolectric's
            // default vsync again.
            ShadowChoreographer.reset()
        }
    }

    @Test
    fun withNoSignInStateTheAppStaysBehindTheShield() {
        // With no sign-in state, an unlocked device still leads to the session shield: unlocking
        // alone never opens the app.
        assertEquals(EntrySurface.SESSION_SHIELD, entrySurface(null, DeviceUnlockState(DeviceUnlockPhase.UNLOCKED, "elf")))
    }

    @Test
    fun signsInWithGoogleAndLandsInTheUnlockedApp() {
        Stubs.startAll()
        // Reports a screen lock, so the unlock after sign-in goes to the credential prompt and not
        // to security settings.
        secureDevice()
        val activity = launch()
        awaitApp { activity.described("Continue with Google") != null }
        requireNotNull(activity.described("Continue with Google")).click()
        // The SDK's redirect activity opens the service's authorize page, which sends the browser back to the app's scheme.
        val redirect = Robolectric.buildActivity(LanviraRedirectActivity::class.java, startedByApp()).create()
        val page = URI(startedByApp().data.toString()).toURL().openConnection() as HttpURLConnection
        // Redirects are not followed so the Location header, the app-scheme return, can be read as
        // it is.
        page.instanceFollowRedirects = false
        // Handing that return to the redirect activity as a new intent is how the browser's answer
        // reaches the SDK.
        redirect.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        activity.answerUnlock()
        awaitApp { activity.described("Home") != null }
        assertEquals(AuthPhase.AUTHENTICATED, app.auth.state.value.phase)
    }

    @Test
    fun appleHasNoProviderInTheSdkAndSaysSo() {
        Stubs.startAll()
        val activity = launch()
        awaitApp { activity.described("Continue with Apple") != null }
        requireNotNull(activity.described("Continue with Apple")).click()
        // The click shows a message and starts nothing, and the phase stays SIGNED_OUT.
        assertTrue(activity.shows("Sign in with Apple is not available."))
        assertEquals(AuthPhase.SIGNED_OUT, app.auth.state.value.phase)
    }

    @Test
    fun aRestartRestoresTheSession() {
        // The session was stored by a separate SDK instance on the same application, so launching
        // must restore it rather than sign in.
        val userId = signInEarlier("restart@example.com")
        secureDevice()
        val activity = launch()
        activity.answerUnlock()
        awaitApp { activity.described("Home") != null }
        assertEquals(userId, app.auth.state.value.userId)
        // The restored user id must agree in both the auth state and the view model.
        assertEquals(userId, activity.elevenModel.sessionUserId.value)
    }

    @Test
    fun aFailedRestoreShowsTheShieldAndRetryRecovers() {
        signInEarlier("shield@example.com")
        secureDevice()
        // Kept so the original service URL can be put back, or the property cleared if it was
        // unset.
        val serviceUrl = System.getProperty("lanvira.url")
        // Points the service URL at a local address where the restore fails, which the shield
        // asserted below needs.
        System.setProperty("lanvira.url", "http://127.0.0.1:9")
        try {
            val activity = launch()
            awaitApp { activity.described("Try again") != null }
            assertTrue(activity.shows("Your session could not be confirmed"))
            if (serviceUrl == null) System.clearProperty("lanvira.url") else System.setProperty("lanvira.url", serviceUrl)
            requireNotNull(activity.described("Try again")).click()
            activity.answerUnlock()
            awaitApp { activity.described("Home") != null }
        } finally {
            if (serviceUrl == null) System.clearProperty("lanvira.url") else System.setProperty("lanvira.url", serviceUrl)
        }
    }

    @Test
    fun aCancelledUnlockKeepsTheAppLockedUntilItSucceeds() {
        signInEarlier("locked@example.com")
        secureDevice()
        val activity = launch()
        // The prompt is answered with a cancel, so the app shows its locked screen; a second,
        // successful answer then opens Home.
        activity.answerUnlock(ShadowBiometricPrompt::cancelCurrentSession)
        awaitApp { activity.described("Unlock") != null }
        assertTrue(activity.shows("Eleven is locked"))
        requireNotNull(activity.described("Unlock")).click()
        activity.answerUnlock()
        awaitApp { activity.described("Home") != null }
    }

    @Test
    fun withoutAScreenLockItSendsToSecuritySettings() {
        signInEarlier("nolock@example.com")
        // Without a screen lock, answerUnlock answers only if a biometric prompt appears and
        // otherwise hands back whatever result the prompt activity finished with.
        secureDevice(false)
        val activity = launch()
        activity.answerUnlock()
        awaitApp { activity.described("Open security settings") != null }
        requireNotNull(activity.described("Open security settings")).click()
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun logOutReturnsToSignIn() {
        // launchSignedIn has already unlocked, cleared the prompt's start and waited for Home and
        // the wallets.
        val activity = launchSignedIn()
        // Home's avatar opens the Account tab; the other tabs' avatar opens the account center.
        requireNotNull(activity.described("Account")).click()
        // Account tab first, then its account entry, where Log out lives.
        requireNotNull(activity.described("Open account")).click()
        requireNotNull(activity.described("Log out")).click()
        awaitApp { activity.described("Continue with Google") != null }
        // Logging out returns to the Google and Apple buttons and leaves the auth phase
        // SIGNED_OUT.
        assertEquals(AuthPhase.SIGNED_OUT, app.auth.state.value.phase)
    }
}
