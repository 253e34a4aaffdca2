package io.lanvira.network

/**
 * The platform and version of an SDK that wraps this one; when set, the lanvira-client header
 * reads "<platform>-android:<sdkVersion>".
 */
public data class LanviraInternalSettings(
    val platform: String,
    val sdkVersion: String,
)
