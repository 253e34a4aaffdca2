package com.ixmerio.app.data

/**
 * How complete an activity answer is: every wallet read, some of them, or none.
 */
enum class WalletActivityStatus { READY, PARTIAL, UNAVAILABLE }
