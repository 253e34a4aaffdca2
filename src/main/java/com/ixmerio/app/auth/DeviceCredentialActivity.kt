/*
 * Asks the user to confirm the device PIN, pattern or password for one DeviceUnlockAttempt and
 * returns a DeviceCredentialResult to the caller. Callers build the launch intent with intent(),
 * register the attempt with allow() before it starts, and decode the returned data with
 * readReply(). retire() withdraws a permit and cancels any live activity that owns it. The
 * companion's permits set and owners map are shared by all instances and decide whether an attempt
 * may run. complete() reports at most one result per instance, clears the shared entries, sets the
 * reply and finishes.
 */
package com.ixmerio.app.auth

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.ixmerio.app.IxmeRioApplication
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DeviceCredentialActivity : FragmentActivity() {
    /**
     * Decoded from the launch intent. It stays null when the intent has no valid attempt, which
     * turns startPromptIfReady and onDestroy into no-ops.
     */
    private var attempt: DeviceUnlockAttempt? = null
    /**
     * Latch set by complete() so later callbacks from back presses, auth state, the watchdog or
     * prompt errors cannot report a second result.
     */
    private var completed = false
    /**
     * Becomes true once the prompt or keyguard intent is launched. It is restored from saved state
     * so a recreated activity does not launch a second prompt.
     */
    private var started = false
    /**
     * elapsedRealtime base for the watchdog. It is kept across recreation, so the time is measured
     * from the first creation rather than from each restart.
     */
    private var startedAtMillis = 0L
    private var prompt: BiometricPrompt? = null

    /**
     * Receives the pre-API-30 keyguard confirmation. RESULT_OK counts as success and any other
     * code as cancellation. It is registered as a property so it exists before the activity
     * starts, as the Activity Result API requires.
     */
    private val legacyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        complete(if (result.resultCode == RESULT_OK) DeviceCredentialResult.SUCCEEDED else DeviceCredentialResult.CANCELLED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val restored = readAttempt(intent)
        // A missing or malformed attempt finishes at once, without touching permits or owners and
        // without calling setResult.
        if (restored == null) {
            finish()
            return
        }
        attempt = restored

        // BiometricPrompt is used on API 30+; older versions use the keyguard confirmation intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            prompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        complete(DeviceCredentialResult.SUCCEEDED)
                    }

                    // ERROR_NO_DEVICE_CREDENTIAL maps to UNAVAILABLE and every other code maps to
                    // CANCELLED. This includes the error raised by cancelAuthentication in
                    // complete(), which the completed latch then ignores.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        complete(
                            if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                                DeviceCredentialResult.UNAVAILABLE
                            } else {
                                DeviceCredentialResult.CANCELLED
                            },
                        )
                    }
                },
            )
        }

        // Only attempts that were explicitly allowed may proceed; anything else is cancelled.
        if (!permits.contains(restored)) {
            complete(DeviceCredentialResult.CANCELLED)
            return
        }
        // Lets retire() reach this instance. The WeakReference keeps the static map from holding
        // the activity alive.
        owners[restored] = WeakReference(this)
        // Sets a default cancelled reply that carries the attempt. If the activity goes away
        // before complete() runs, readReply still decodes CANCELLED for this attempt.
        setResult(RESULT_CANCELED, replyIntent(restored, DeviceCredentialResult.CANCELLED))
        // On a fresh start, started is false and the watchdog clock starts now. After recreation,
        // both values come from the saved bundle.
        started = savedInstanceState?.getBoolean("started") == true
        startedAtMillis = savedInstanceState?.getLong("startedAt") ?: SystemClock.elapsedRealtime()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent { PrivateContainerContent() }
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    complete(DeviceCredentialResult.CANCELLED)
                }
            },
        )
        // Any state other than the same signed-in user that created the attempt tears it down.
        val auth = (application as IxmeRioApplication).auth
        lifecycleScope.launch {
            auth.state.collect { authentication ->
                if (!authentication.authenticated ||
                    authentication.userId != restored.userId
                ) {
                    complete(DeviceCredentialResult.CANCELLED)
                }
            }
        }
        // Cancels the attempt when the watchdog reports that the prompt never became visible.
        lifecycleScope.launch {
            // Every 250 ms the loop asks missingPrompt, passing the current time and whether the
            // activity is resumed and focused. It stops once complete() has run.
            val watchdog = DevicePromptWatchdog(startedAtMillis)
            while (isActive && !completed) {
                val promptVisible =
                    lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                        window.decorView.hasWindowFocus()
                if (watchdog.missingPrompt(SystemClock.elapsedRealtime(), promptVisible)) {
                    complete(DeviceCredentialResult.CANCELLED)
                    return@launch
                }
                delay(250)
            }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Posting runs startPromptIfReady on a later main-thread turn instead of inside the resume
        // callback.
        window.decorView.post(::startPromptIfReady)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus re-arms the prompt start on the next event turn.
        if (hasFocus) window.decorView.post(::startPromptIfReady)
    }

    /**
     * Launches the prompt at most once. It needs the attempt to be still permitted and the
     * activity to be resumed and focused, with its fragment state not yet saved. Otherwise it
     * returns and waits for the next resume or focus gain. A wrong user or an insecure device
     * completes the attempt instead.
     */
    private fun startPromptIfReady() {
        val pending = attempt ?: return
        if (completed || started || !permits.contains(pending) ||
            !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) ||
            !window.decorView.hasWindowFocus() ||
            supportFragmentManager.isStateSaved
        ) {
            return
        }
        val container = application as IxmeRioApplication
        val authentication = container.auth.state.value
        if (!authentication.authenticated || authentication.userId != pending.userId) {
            complete(DeviceCredentialResult.CANCELLED)
            return
        }
        val keyguard = requireNotNull(getSystemService(KeyguardManager::class.java))
        // A device with no PIN, pattern or password reports UNAVAILABLE instead of showing a
        // prompt.
        if (!keyguard.isDeviceSecure) {
            complete(DeviceCredentialResult.UNAVAILABLE)
            return
        }
        // Set before launching, so the repeated posts from onPostResume and onWindowFocusChanged
        // cannot start two prompts.
        started = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val error = requireNotNull(prompt)
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Unlock Eleven Capital")
                    .setSubtitle("Use your phone PIN, pattern, or password")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build()
                error.authenticate(info)
            } else {
                val intent: Intent? = keyguard.createConfirmDeviceCredentialIntent(
                    "Unlock Eleven Capital",
                    "Use your phone PIN, pattern, or password",
                )
                if (intent == null) {
                    // No confirmation intent is available; report the credential as unavailable.
                    complete(DeviceCredentialResult.UNAVAILABLE)
                } else {
                    legacyLauncher.launch(intent)
                }
            }
        } catch (_: RuntimeException) {
            complete(DeviceCredentialResult.CANCELLED)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("started", started)
        outState.putLong("startedAt", startedAtMillis)
        super.onSaveInstanceState(outState)
    }

    private fun complete(result: DeviceCredentialResult) {
        // Ignored after the first call, after destruction, and during a configuration change; in
        // that last case the recreated instance keeps the permit and continues.
        if (completed || isDestroyed || isChangingConfigurations) return
        completed = true
        val original = attempt
        if (original != null) {
            // Removing the permit means the same attempt cannot run again. The owner entry is
            // dropped only while it still points at this instance.
            permits.remove(original)
            if (owners[original]?.get() === this) owners.remove(original)
            // Replaces the default reply. SUCCEEDED gives RESULT_OK and every other result gives
            // RESULT_CANCELED.
            setResult(
                if (result == DeviceCredentialResult.SUCCEEDED) RESULT_OK else RESULT_CANCELED,
                replyIntent(original, result),
            )
        }
        try {
            // Dismisses a prompt that may still be showing. A failure here is ignored, and
            // finish() runs either way.
            prompt?.cancelAuthentication()
        } catch (_: RuntimeException) {
        } finally {
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Finish without a transition animation.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        // The owner entry is removed only when it points at this instance, so a newer instance
        // registered for the same attempt stays reachable by retire().
        attempt?.let { active ->
            if (owners[active]?.get() === this) owners.remove(active)
            // Only a finishing container gives up its permit; a recreated one keeps it.
            if (isFinishing) permits.remove(active)
        }
        super.onDestroy()
    }

    companion object {
        private const val USER = "eleven.credential.user"
        private const val ID = "eleven.credential.id"
        private const val EPOCH = "eleven.credential.epoch"
        private const val RESULT = "eleven.credential.result"
        /**
         * Held only in process memory. If the process dies, a recreated activity finds no permit
         * and cancels during onCreate.
         */
        private val permits = mutableSetOf<DeviceUnlockAttempt>()
        private val owners = mutableMapOf<DeviceUnlockAttempt, WeakReference<DeviceCredentialActivity>>()

        internal fun allow(attempt: DeviceUnlockAttempt) { permits.add(attempt) }

        /**
         * Withdraws the permit and cancels the owning activity if it is still alive. If that
         * activity already completed, its latch makes the call a no-op.
         */
        internal fun retire(attempt: DeviceUnlockAttempt) {
            permits.remove(attempt)
            owners.remove(attempt)?.get()?.complete(DeviceCredentialResult.CANCELLED)
        }

        internal fun intent(context: Context, attempt: DeviceUnlockAttempt): Intent =
            Intent(context, DeviceCredentialActivity::class.java).putAttempt(attempt)

        /**
         * Returns null when the data has no valid attempt or the result string names no
         * DeviceCredentialResult entry. The returned attempt lets the caller match the reply to
         * the attempt it launched.
         */
        internal fun readReply(data: Intent?): DeviceCredentialReply? {
            val attempt = readAttempt(data) ?: return null
            val result = data?.getStringExtra(RESULT)
                ?.let { raw -> DeviceCredentialResult.entries.firstOrNull { it.name == raw } }
                ?: return null
            return DeviceCredentialReply(attempt, result)
        }

        private fun readAttempt(data: Intent?): DeviceUnlockAttempt? {
            data ?: return null
            val user = data.getStringExtra(USER)?.takeIf(String::isNotBlank) ?: return null
            // The id must be positive, so 0 (the default for a missing extra) and negative values
            // are rejected. Blank user or epoch strings are rejected in the same way.
            val id = data.getLongExtra(ID, 0).takeIf { it > 0 } ?: return null
            val epoch = data.getStringExtra(EPOCH)?.takeIf(String::isNotBlank) ?: return null
            return DeviceUnlockAttempt(user, id, epoch)
        }

        private fun replyIntent(
            attempt: DeviceUnlockAttempt,
            result: DeviceCredentialResult,
        ): Intent = Intent().putAttempt(attempt).putExtra(RESULT, result.name)

        private fun Intent.putAttempt(attempt: DeviceUnlockAttempt): Intent =
            putExtra(USER, attempt.userId)
                .putExtra(ID, attempt.id)
                .putExtra(EPOCH, attempt.epoch)
    }
}
