package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.encodeToString

/**
 * Performs a [LanviraIFrameRequest] inside the webview with the specified [mfaToken].
 */
internal suspend fun RealWebViewHandler.performRequestWithMfaToken(
    request: LanviraIFrameRequest,
    timeout: Long,
    mfaToken: String,
): IFrameResponse {
    // Ensure the webview is ready before performing most requests
    if (request.event != LanviraEventType.Ready) {
        // The Ready request skips this wait. Any failure to become ready is reported as a ready
        // timeout.
        awaitReady().onFailure {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                "ready_request_timed_out",
                "The lanvira ready request timed out.",
            )
        }
    }

    // First attempt to serialize the request
    val serializedRequest = try {
        // Both an encoding exception and a null result end in the request_not_serializable error.
        json.encodeToString(request)
    } catch (e: Exception) {
        printErrorLog("Error encoding iframe request: $e")
        null
    } ?: run {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            "request_not_serializable",
            "The lanvira IFrame request type is not serializable.",
        )
    }

    // Ensure that the latest mfa token is in use before beginning the iframe request
    // If the current request is the SetMfaToken event, we should avoid syncing the
    // existing mfa token with the iframe as it will be overridden immediately.
    val shouldSkipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
        request.event == LanviraEventType.ClearMfa ||
        request.event == LanviraEventType.Ready
    // Syncing first makes the request run with the latest token. SetMfaToken, ClearMfa and Ready
    // skip it.
    if (!shouldSkipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    // Resolve the iframe request within the given timeout
    return try {
        // The timeout is in milliseconds. On expiry a TimeoutCancellationException is caught and
        // returned as request_timed_out instead of thrown.
        withTimeout(timeout) {
            awaitIFrameResponse(request, serializedRequest)
        }
    } catch (e: TimeoutCancellationException) {
        IFrameResponse.Error(
            "request_timed_out",
            "The lanvira IFrame request timed out.",
        )
    }
}
