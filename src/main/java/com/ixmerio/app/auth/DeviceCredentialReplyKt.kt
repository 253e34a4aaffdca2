/*
 * Maps a shell reply to a result for the expected attempt. A missing or foreign reply counts as
 * cancelled.
 */
@file:JvmName("DeviceCredentialReplyKt")

package com.ixmerio.app.auth

internal fun credentialReplyForAttempt(
    expected: DeviceUnlockAttempt,
    reply: DeviceCredentialReply?,
    successfulResult: Boolean,
): DeviceCredentialResult =
    when {
        reply == null || reply.attempt != expected -> DeviceCredentialResult.CANCELLED
        // A SUCCEEDED reply without the success flag becomes CANCELLED, while UNAVAILABLE passes
        // through.
        reply.result == DeviceCredentialResult.SUCCEEDED && !successfulResult ->
            DeviceCredentialResult.CANCELLED
        else -> reply.result
    }
