/*
 * Hosts the Compose app and ties a device-credential lock to the authenticated session. The intro
 * counts as over only once both introComplete and introFrameShown hold. onCreate's effect
 * publishes introComplete into introOver after revealIntroFrame returns, and finishIntro publishes
 * introFrameShown, so whichever runs second sets it true. A lifecycle coroutine combines that flag
 * with auth.state and, for each distinct verified user, discards another owner's scan and syncs
 * the session. The lock lives in deviceUnlock: LOCKED for a user, then PROMPTING while a
 * DeviceCredentialFragment tagged by its attempt is shown, then UNLOCKED, LOCKED with retry, or
 * DEVICE_LOCK_REQUIRED depending on the fragment's result.
 */
package com.ixmerio.app

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.ixmerio.app.auth.DeviceCredentialFragment
import com.ixmerio.app.auth.DeviceCredentialOwner
import com.ixmerio.app.auth.DeviceCredentialResult
import com.ixmerio.app.auth.DeviceUnlockAttempt
import com.ixmerio.app.auth.DeviceUnlockPhase
import com.ixmerio.app.auth.DeviceUnlockState
import com.ixmerio.app.auth.PendingCommunityTokenScanViewModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The launcher activity. A FragmentActivity, so that the device-credential fragment can reach it as
 * its [DeviceCredentialOwner].
 */
internal class MainActivity : FragmentActivity(), DeviceCredentialOwner {
    var introFrameShown by mutableStateOf(false)
    /**
     * Only finishIntro can set this, through the private setter.
     */
    var introComplete by mutableStateOf(false)
        private set
    /**
     * The single source of the lock phase, which the UI renders and isCurrentDeviceAttempt checks
     * fragment results against.
     */
    internal val deviceUnlock = MutableStateFlow(DeviceUnlockState())
    /**
     * ViewModelLazy resolves the model on first read through this activity's store, factory and
     * extras providers, not at construction.
     */
    val elevenModel: ElevenViewModel by ViewModelLazy(
        ElevenViewModel::class,
        MainActivityStoreProvider1(this),
        MainActivityFactoryProvider1(this),
        MainActivityExtrasProvider1(null, this),
    )
    val pendingCommunityScan: PendingCommunityTokenScanViewModel by ViewModelLazy(
        PendingCommunityTokenScanViewModel::class,
        MainActivityStoreProvider2(this),
        MainActivityFactoryProvider2(this),
        MainActivityExtrasProvider2(null, this),
    )
    /**
     * A getter, so each use goes back to the application object.
     */
    private val auth get() = (application as IxmeRioApplication).auth
    /** Tells this activity's unlock attempts apart from any earlier instance's. */
    private val attemptEpoch = UUID.randomUUID().toString()
    /**
     * Pre-incremented in requestDeviceUnlock, so this instance's first attempt id is 1 and later
     * ids only grow.
     */
    private var lastAttemptId = 0L
    /** introComplete and introFrameShown both, for the session sync to follow. */
    private val introOver = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // Keyed on Unit, so it runs when the content first enters composition: it reveals the
            // intro frame, publishes introComplete, and then hands over to watchAuthWallets.
            LaunchedEffect(Unit) {
                revealIntroFrame()
                introOver.value = introComplete
                watchAuthWallets(auth)
            }
            val authState by auth.state.collectAsStateWithLifecycle()
            val unlockState by deviceUnlock.collectAsStateWithLifecycle()
            ElevenApp(
                model = elevenModel,
                application = application as IxmeRioApplication,
                authState = authState,
                deviceUnlockState = unlockState,
                introComplete = introComplete,
                onFinishIntro = FinishIntroAction(this),
                onSignIn = auth::signIn,
                onRetrySessionRestore = RetrySessionRestoreAction(auth),
                onLogout = LogoutAction(auth),
                onUnlock = ::retryDeviceUnlock,
                onOpenSecuritySettings = OpenSecuritySettingsAction(this),
            )
        }
        // For each verified user (and again once the intro is over) the lock follows the session.
        lifecycleScope.launch {
            // The pair is the verified user id (null unless authenticated) and the intro flag.
            // distinctUntilChanged drops repeated pairs, and collectLatest cancels an unfinished
            // sync when a newer pair arrives. The flag only triggers a new run; its value is not
            // passed on.
            combine(auth.state, introOver) { state, introOver ->
                state.userId.takeIf { state.authenticated } to introOver
            }.distinctUntilChanged().collectLatest { (verifiedUserId, _) ->
                discardOtherOwnerScan(verifiedUserId)
                syncSessionOnResume(verifiedUserId)
            }
        }
    }

    /**
     * introOver turns true here only if the frame was already shown; otherwise onCreate's effect
     * sets it after the reveal.
     */
    fun finishIntro() {
        introComplete = true
        introOver.value = introFrameShown
    }

    /**
     * With no user in the lock state, the settings open and the lock state is left as it was.
     */
    fun openDeviceSecuritySettings() {
        // Back from the settings, the next resume asks for the unlock again.
        deviceUnlock.value.userId?.let { deviceUnlock.value = DeviceUnlockState(DeviceUnlockPhase.LOCKED, it) }
        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    /** Locks for the signed-in user when the user changes; no user needs no unlock. */
    internal fun syncLockToSession() {
        val state = auth.state.value
        val userId = state.userId.takeIf { state.authenticated }
        // The same user is already tracked, so the current phase, UNLOCKED included, is kept and
        // repeated syncs do not relock.
        if (userId != null && deviceUnlock.value.userId == userId) return
        // A prompt still on screen is cancelled before the state changes, since its result would
        // no longer match the new state.
        retireDeviceAttempt()
        deviceUnlock.value = if (userId == null) DeviceUnlockState() else DeviceUnlockState(DeviceUnlockPhase.LOCKED, userId)
    }

    /** Starts the device's lock prompt for a locked user, unless the user turned the last one down. */
    internal fun requestDeviceUnlock() {
        val state = deviceUnlock.value
        val userId = state.userId ?: return
        // Prompts only for LOCKED without a declined prompt, and not after onSaveInstanceState,
        // when committing a fragment transaction throws.
        if (state.phase != DeviceUnlockPhase.LOCKED || state.retryAvailable || supportFragmentManager.isStateSaved) return
        // For example, the third attempt of this instance gets id 3 with this instance's epoch,
        // and the same values go into the state and the fragment tag.
        val attempt = DeviceUnlockAttempt(userId, ++lastAttemptId, attemptEpoch)
        deviceUnlock.value = DeviceUnlockState(
            DeviceUnlockPhase.PROMPTING, userId, attemptId = attempt.id, attemptEpoch = attempt.epoch,
        )
        supportFragmentManager.beginTransaction()
            .add(DeviceCredentialFragment.forAttempt(attempt), DeviceCredentialFragment.tag(attempt))
            .commit()
    }

    private fun retryDeviceUnlock() {
        val state = deviceUnlock.value
        // This phase comes from an UNAVAILABLE result, so retry sends the user to the security
        // settings instead of prompting.
        if (state.phase == DeviceUnlockPhase.DEVICE_LOCK_REQUIRED) return openDeviceSecuritySettings()
        // Resetting to plain LOCKED clears retryAvailable, which is what lets requestDeviceUnlock
        // prompt again after a cancel.
        state.userId?.let { deviceUnlock.value = DeviceUnlockState(DeviceUnlockPhase.LOCKED, it) }
        requestDeviceUnlock()
    }

    private fun retireDeviceAttempt() {
        val state = deviceUnlock.value
        // All three values are set only while an attempt was started; if any is null there is
        // nothing to retire.
        val attempt = DeviceUnlockAttempt(state.userId ?: return, state.attemptId ?: return, state.attemptEpoch ?: return)
        // The prompt is cancelled even when removal was skipped because state was already saved.
        removeDeviceFragment(attempt)?.cancelPrompt()
    }

    private fun removeDeviceFragment(attempt: DeviceUnlockAttempt): DeviceCredentialFragment? {
        val fragment = supportFragmentManager.findFragmentByTag(DeviceCredentialFragment.tag(attempt)) as? DeviceCredentialFragment
        // After state is saved the removal is skipped, but the found fragment is still returned to
        // the caller.
        if (fragment != null && !supportFragmentManager.isStateSaved) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
        return fragment
    }

    override fun isCurrentDeviceAttempt(attempt: DeviceUnlockAttempt): Boolean {
        val state = deviceUnlock.value
        // All four values must match, so a result from an older attempt, another user or an
        // earlier activity instance counts as stale.
        return state.phase == DeviceUnlockPhase.PROMPTING && state.userId == attempt.userId &&
            state.attemptId == attempt.id && state.attemptEpoch == attempt.epoch
    }

    override fun onDeviceCredentialResult(attempt: DeviceUnlockAttempt, result: DeviceCredentialResult) {
        // Stale results change neither the state nor the fragments.
        if (!isCurrentDeviceAttempt(attempt)) return
        removeDeviceFragment(attempt)
        // CANCELLED stays LOCKED with retryAvailable set, so requestDeviceUnlock will not prompt
        // on its own until retryDeviceUnlock clears the flag.
        deviceUnlock.value = when (result) {
            DeviceCredentialResult.SUCCEEDED -> DeviceUnlockState(DeviceUnlockPhase.UNLOCKED, attempt.userId)
            DeviceCredentialResult.CANCELLED ->
                DeviceUnlockState(DeviceUnlockPhase.LOCKED, attempt.userId, retryAvailable = true)
            DeviceCredentialResult.UNAVAILABLE -> DeviceUnlockState(DeviceUnlockPhase.DEVICE_LOCK_REQUIRED, attempt.userId)
        }
    }
}
