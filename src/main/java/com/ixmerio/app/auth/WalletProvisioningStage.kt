/*
 * Lists the two wallet setup steps that a provisioning failure can record.
 */
package com.ixmerio.app.auth

internal enum class WalletProvisioningStage {
    REFRESH,
    CREATE
}
