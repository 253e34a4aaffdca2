/*
 * These are the outcomes delivered to the host for a credential attempt.
 */
package com.ixmerio.app.auth

internal enum class DeviceCredentialResult {SUCCEEDED, CANCELLED, UNAVAILABLE}
