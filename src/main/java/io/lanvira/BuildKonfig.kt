package io.lanvira

/**
 * Build constants of the SDK. sdkVersion goes out in the lanvira-client header ("android:<sdkVersion>")
 * unless LanviraInternalSettings name another platform and version.
 */
object BuildKonfig {
    const val sdkVersion: String = "1.0.0"
}
