package io.lanvira.analytics

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * POST "analytics_events", relative to the service's base URL.
 */
@Serializable
@Resource("analytics_events")
internal object AnalyticsResource

/**
 * The posted body: {"event_name": "<event.name()>", "client_id": "<client analytics id>"}.
 */
internal fun requestBody(event: AnalyticsEvent, clientAnalyticsId: String): JsonObject =
    buildJsonObject {
        put("event_name", event.name())
        put("client_id", clientAnalyticsId)
    }
