/*
 * The four screens entrySurface chooses between when gating app entry.
 */
package com.ixmerio.app.auth

internal enum class EntrySurface {
    APP,
    LOGIN,
    SESSION_SHIELD,
    DEVICE_UNLOCK,
}
