/*
 * Exception carrying a failure code, user message, and possible server submission.
 */
package com.ixmerio.app.communitybuy

class CommunityBuyException(
    val code: CommunityBuyFailure,
    val userMessage: String,
    val submissionMayHaveReachedServer: Boolean = false,
) : Exception(userMessage)
