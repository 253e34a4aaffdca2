package io.lanvira.analytics

/**
 * Posts an event, with this install's client analytics id, to the service.
 */
internal interface AnalyticsRepository {
    suspend fun logEvent(event: AnalyticsEvent)
}
