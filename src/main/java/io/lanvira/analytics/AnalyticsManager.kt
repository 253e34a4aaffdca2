package io.lanvira.analytics

/**
 * Reports SDK events. Never throws: a failed report is only logged.
 */
public interface AnalyticsManager {
    suspend fun logEvent(event: AnalyticsEvent)
}
