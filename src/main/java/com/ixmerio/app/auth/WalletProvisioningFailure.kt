/*
 * Wraps a failed wallet step, recording its stage, an optional chain, and the original exception
 * as cause.
 */
package com.ixmerio.app.auth

internal class WalletProvisioningFailure(
    val stage: WalletProvisioningStage,
    val chain: WalletChain?,
    cause: Exception
) : Exception("Wallet setup step failed", cause)
