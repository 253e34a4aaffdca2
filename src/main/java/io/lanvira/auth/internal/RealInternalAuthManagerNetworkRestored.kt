package io.lanvira.auth.internal

internal suspend fun RealInternalAuthManager.onNetworkRestored() {
  val currentAuthState = authStateRepository.getCurrentAuthState()

  when {
    currentAuthState.hasBeenDetermined() -> {
      // Do nothing, as the user authentication state has already been determined
      return
    }

    else -> {
      // Determine auth state automatically, as it has yet to be determined
      lanviraLogger.debug("Automatically determining user's auth state because network has been restored and auth state had not yet been determined.")
      // One restore attempt is made. The network-updates job is then cancelled and cleared
      // regardless of the attempt's outcome.
      restorePriorSessionIfNeeded()
      networkUpdatesJob?.cancel()
      networkUpdatesJob = null
    }
  }
}
