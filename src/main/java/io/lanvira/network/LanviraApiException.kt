package io.lanvira.network

/**
 * A failed call as Result.failure (ApiResult.toResult). statusCode and responseBody are set only
 * for an HTTP error; a network, decoding or other failure has neither.
 */
public class LanviraApiException(
    val statusCode: Int?,
    val responseBody: LanviraHttpErrorResponse?,
    humanReadableMessage: String,
    cause: Throwable?,
) : Exception(humanReadableMessage, cause)
