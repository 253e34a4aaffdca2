package com.ixmerio.app.auth

/** Domain lifecycle for app-local access control. */
internal enum class DeviceUnlockPhase {
    /** Current platform policy does not require an app-local gate. */
    NOT_REQUIRED,

    /** Access is intentionally gated but no reusable local grant exists. */
    LOCKED,

    /** A disposable platform prompt is awaiting its retained reply. */
    PROMPTING,

    /** The platform has returned a success value. */
    UNLOCKED,

    /** A device lock must be created before an app-local prompt can be shown. */
    DEVICE_LOCK_REQUIRED,
}
