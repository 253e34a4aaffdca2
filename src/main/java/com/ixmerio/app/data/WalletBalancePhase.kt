package com.ixmerio.app.data

/**
 * Where the wallet balance stands: no wallet, being read, read, or unreadable.
 */
enum class WalletBalancePhase { NO_WALLET, LOADING, READY, UNAVAILABLE }
