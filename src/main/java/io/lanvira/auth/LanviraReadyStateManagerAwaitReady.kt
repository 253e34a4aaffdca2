package io.lanvira.auth

/**
 * "Ready" predicate used by [LanviraReadyStateManager.awaitReady].
 */
internal val awaitReadyCondition: suspend (Boolean) -> Boolean = { it }
