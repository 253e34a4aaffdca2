package io.lanvira.sdk.internal

import io.lanvira.network.LanviraInternalSettings

/**
 * Set by a wrapping SDK (another platform built on this one) before it creates LanviraImpl, so the
 * lanvira-client header names that platform and its version. Null for a plain Android app.
 */
object LanviraInternal {
    var internalSettings: LanviraInternalSettings? = null
}
