/*
 * True once 3,500 ms have elapsed; a clock before start gives false.
 */
@file:JvmName("LaunchRecoveryKt")

package com.ixmerio.app.auth

internal fun introDeadlineReached(
    startedAtMillis: Long,
    nowMillis: Long,
): Boolean = nowMillis >= startedAtMillis && nowMillis - startedAtMillis >= 3_500L
