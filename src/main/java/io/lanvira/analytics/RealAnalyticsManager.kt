/*
 * Hands each analytics event straight to the injected repository, with no filtering, retry or
 * catching here.
 */
package io.lanvira.analytics

import me.tatarka.inject.annotations.Inject

@Inject
internal class RealAnalyticsManager(
    private val analyticsRepository: AnalyticsRepository,
) : AnalyticsManager {
    override suspend fun logEvent(event: AnalyticsEvent) {
        analyticsRepository.logEvent(event)
    }
}
