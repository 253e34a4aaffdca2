package com.ixmerio.app.auth

import io.lanvira.network.LanviraApiException

// Summarizes a wallet failure by stage, chain, exception types and HTTP status, without messages.
internal fun safeWalletFailureDiagnostic(failure: Throwable): String {
    // Only the outermost throwable is checked, so a wrapper nested deeper falls back to SESSION
    // and UNSPECIFIED.
    val wrapper = failure as? WalletProvisioningFailure
    // The failure itself plus at most five nested causes
    val throwableChain = generateSequence(failure) { it.cause }.take(6).toList()
    val exceptionTypes = throwableChain.joinToString(",") { it.javaClass.name }
    // The outermost LanviraApiException with an in-range status wins; out-of-range codes are
    // skipped.
    val httpStatus = throwableChain
        .filterIsInstance<LanviraApiException>()
        .firstNotNullOfOrNull { exception ->
            exception.statusCode?.takeIf { it in 100..599 }
        }

    return buildString {
        append("stage=")
        append(wrapper?.stage?.name ?: "SESSION")
        append(" chain=")
        append(wrapper?.chain?.name ?: "UNSPECIFIED")
        append(" exceptionTypes=")
        append(exceptionTypes)
        append(" httpStatus=")
        append(httpStatus?.toString() ?: "unavailable")
    }
}
