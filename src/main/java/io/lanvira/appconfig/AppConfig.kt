package io.lanvira.appconfig

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's settings on the service (GET apps/{appId}); the SDK reads which wallet stack it uses.
 */
@Serializable
public data class AppConfig(
    val embeddedWalletConfig: EmbeddedWalletConfig,
)

@Serializable
public data class EmbeddedWalletConfig(
    val mode: EmbeddedWalletMode,
)

/**
 * Where the app's embedded wallets are kept: UserControlledServerWalletsOnly on the service's
 * wallet API (the TEE stack), OnDevice in the embedded-wallet page on the device.
 */
@Serializable
public enum class EmbeddedWalletMode {
    @SerialName("user-controlled-server-wallets-only")
    UserControlledServerWalletsOnly,

    @SerialName("on-device")
    OnDevice,
}
