package io.lanvira.analytics

/**
 * An event the SDK reports to the service's analytics endpoint; name() is its wire name.
 */
public sealed class AnalyticsEvent {
    abstract fun name(): String

    /**
     * Sent once each time LanviraImpl is created.
     */
    public data object SdkInitialize : AnalyticsEvent() {
        override fun name(): String = "sdk_initialize"
    }
}
