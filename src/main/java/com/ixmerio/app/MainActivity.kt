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
import com.ixmerio.app.auth.DeviceCredentialOwner
import com.ixmerio.app.auth.DeviceCredentialResult
import com.ixmerio.app.auth.DeviceUnlockAttempt
import com.ixmerio.app.auth.DeviceUnlockPhase
import com.ixmerio.app.auth.DeviceUnlockState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The launcher activity. A FragmentActivity, so that the device-credential fragment can reach it as
 * its [DeviceCredentialOwner].
 */
internal class MainActivity : FragmentActivity(), DeviceCredentialOwner {
    var introFrameShown by mutableStateOf(false)
    var introComplete by mutableStateOf(false)
        private set
    internal val deviceUnlock = MutableStateFlow(DeviceUnlockState())
    val elevenModel: ElevenViewModel by ViewModelLazy(
        ElevenViewModel::class,
        MainActivityStoreProvider1(this),
        MainActivityFactoryProvider1(this),
        MainActivityExtrasProvider1(null, this),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            LaunchedEffect(Unit) { revealIntroFrame() }
            ElevenApp(model = elevenModel, application = application as IxmeRioApplication)
        }
    }

    fun finishIntro() {
        introComplete = true
    }

    fun openDeviceSecuritySettings() {
        startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
    }

    override fun isCurrentDeviceAttempt(attempt: DeviceUnlockAttempt): Boolean {
        val state = deviceUnlock.value
        return state.phase == DeviceUnlockPhase.PROMPTING && state.userId == attempt.userId &&
            state.attemptId == attempt.id && state.attemptEpoch == attempt.epoch
    }

    override fun onDeviceCredentialResult(attempt: DeviceUnlockAttempt, result: DeviceCredentialResult) {
        if (!isCurrentDeviceAttempt(attempt)) return
        deviceUnlock.value = when (result) {
            DeviceCredentialResult.SUCCEEDED -> DeviceUnlockState(DeviceUnlockPhase.UNLOCKED, attempt.userId)
            DeviceCredentialResult.CANCELLED ->
                DeviceUnlockState(DeviceUnlockPhase.LOCKED, attempt.userId, retryAvailable = true)
            DeviceCredentialResult.UNAVAILABLE -> DeviceUnlockState(DeviceUnlockPhase.DEVICE_LOCK_REQUIRED, attempt.userId)
        }
    }
}
