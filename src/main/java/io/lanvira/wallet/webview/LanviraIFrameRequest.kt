package io.lanvira.wallet.webview

import kotlinx.serialization.Serializable

/**
 * Generic request wrapper sent to the WebView iframe.
 *
 * Carries:
 * - [id] identifying the request
 * - [event] type identifying the operation
 * - [data] payload specific to the event type
 */
@Serializable
data class LanviraIFrameRequest<T>(
    val id: String,
    val event: LanviraEventType,
    val data: T,
)
