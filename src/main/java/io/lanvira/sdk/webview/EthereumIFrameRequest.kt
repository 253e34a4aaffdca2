package io.lanvira.sdk.webview

import io.lanvira.wallet.webview.IFrameResponse
import io.lanvira.wallet.webview.LanviraEventType
import io.lanvira.wallet.webview.LanviraIFrameRequest
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Send a post message request into the iFrame to create a new user embedded ethereum wallet.
 *
 * @param request The given iFrame request type to be sent to the current iFrame instance.
 * @param timeout The size limit for when you want the request to time out.
 * @param mfaToken The MFA token synced to the iFrame before the request is sent.
 *
 * @return The iFrame response that will include the created ethereum wallet on a successful request.
 */
internal suspend fun RealWebViewHandler.createEthereumWalletResponse(
    request: LanviraIFrameRequest<CreateEthereumWalletRequestData>,
    timeout: Long,
    mfaToken: String
): IFrameResponse<LanviraIFrameSuccessResponse.CreateEthereumWalletResponse> {
    // A Ready request is itself the readiness check, so only other events wait on awaitReady
    // before being sent.
    if (request.event != LanviraEventType.Ready) {
        // Wait to ensure webview is ready to receive this request.
        val readyResponse = awaitReady()

        // Any awaitReady failure is reported as a ready timeout, whatever its cause, and the
        // request is not sent.
        if (readyResponse.exceptionOrNull() != null) {
            printErrorLog("Webview ready state failure while performing ${request.event} request.")
            return IFrameResponse.Error(
                type = "ready_request_timed_out",
                message = "The lanvira ready request timed out."
            )
        }
    }

    // Encoding failures become null, so the caller gets a typed error response instead of an
    // exception.
    val serializedVesion: String? = try {
        json.encodeToString(
            LanviraIFrameRequest.serializer(CreateEthereumWalletRequestData.serializer()),
            request
        )
    } catch (exception: Exception) {
        printErrorLog("Error encoding iframe request: $exception")
        null
    }

    if (serializedVesion == null) {
        printErrorLog("Couldn't serialize iframe request for ${request.event} request.")
        return IFrameResponse.Error(
            type = "request_not_serializable",
            message = "The lanvira IFrame request type is not serializable."
        )
    }

    // Ensure that in the case of a `setMfaToken` request, we do not send two requests
    val skipSyncMfaToken = request.event == LanviraEventType.SetMfaToken ||
            request.event == LanviraEventType.ClearMfa ||
            request.event == LanviraEventType.Ready
    // All other events get the MFA token pushed first, so the iFrame holds it before this request
    // arrives.
    if (!skipSyncMfaToken) {
        syncMfaTokenToIframe(mfaToken)
    }

    // Only the exchange itself is timed. The ready wait, encoding and MFA sync above do not count
    // against the timeout.
    return try {
        withTimeout(timeout) {
            ethereumIFrameRequest(request, serializedVesion)
        }
    } catch (exception: TimeoutCancellationException) {
        // The request timed out.
        IFrameResponse.Error(
            type = "request_timed_out",
            message = "The lanvira IFrame request timed out."
        )
    }
}
