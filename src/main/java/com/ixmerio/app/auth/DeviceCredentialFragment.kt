/*
 * Runs one device-credential attempt inside its activity. The attempt identity lives in the
 * arguments that forAttempt sets, and onResume launches DeviceCredentialActivity only after the
 * host confirms that the attempt is still current. The launcher callback maps the shell's reply
 * through credentialReplyForAttempt and hands the result to the host's onDeviceCredentialResult.
 * The started flag is kept in saved state so a restored fragment does not launch again. Once
 * cancelPrompt sets retired, the fragment launches nothing and delivers nothing.
 */
package com.ixmerio.app.auth

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.Fragment

/**
 * Launches the disposable credential shell for one attempt and delivers its
 * outcome back to the owning activity.
 */
class DeviceCredentialFragment() : Fragment() {
  private var started = false
  private var retired = false

  val attempt: DeviceUnlockAttempt
    get() = DeviceUnlockAttempt(
      userId = requireNotNull(requireArguments().getString("user")),
      id = requireArguments().getLong("attempt"),
      epoch = requireNotNull(requireArguments().getString("epoch")),
    )

  val startedAtMillis: Long
    get() = requireArguments().getLong("startedAt")

  private val credentialLauncher = registerForActivityResult(
    ActivityResultContracts.StartActivityForResult(),
  ) { activityResult ->
    val reply = DeviceCredentialActivity.readReply(activityResult.data)
    deliver(
      credentialReplyForAttempt(
        expected = attempt,
        reply = reply,
        successfulResult = activityResult.resultCode == Activity.RESULT_OK,
      ),
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // This is restored from onSaveInstanceState, so a recreated fragment that is waiting on the
    // registered launcher does not launch a second prompt.
    started = savedInstanceState?.getBoolean("started") ?: false
  }

  override fun onResume() {
    super.onResume()
    if (retired || started) return
    val host = activity as? DeviceCredentialOwner ?: return
    if (!host.isCurrentDeviceAttempt(attempt)) return
    // Set before the launch, so a later resume or a failed launch never retries this attempt.
    started = true
    try {
      DeviceCredentialActivity.allow(attempt)
      credentialLauncher.launch(
        DeviceCredentialActivity.intent(requireContext(), attempt),
        ActivityOptionsCompat
          .makeCustomAnimation(requireContext(), 0, 0),
      )
    } catch (_: RuntimeException) {
      // A launch failure is reported to the host as a cancellation instead of being thrown.
      deliver(DeviceCredentialResult.CANCELLED)
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putBoolean("started", started)
    super.onSaveInstanceState(outState)
  }

  fun cancelPrompt() {
    if (retired) return
    retired = true
    DeviceCredentialActivity.retire(attempt)
  }

  private fun deliver(result: DeviceCredentialResult) {
    if (retired) return
    (activity as? DeviceCredentialOwner)?.onDeviceCredentialResult(attempt, result)
  }

  companion object {
    fun forAttempt(attempt: DeviceUnlockAttempt) = DeviceCredentialFragment().apply {
      arguments = Bundle().apply {
        putString("user", attempt.userId)
        putLong("attempt", attempt.id)
        putString("epoch", attempt.epoch)
        // This uses the monotonic clock, so the recorded start is unaffected by wall-clock
        // changes.
        putLong("startedAt", SystemClock.elapsedRealtime())
      }
    }

    fun tag(attempt: DeviceUnlockAttempt) = "eleven-device-${attempt.epoch}-${attempt.id}"
  }
}
