/*
 * Exception pairing a CommunityChatFailure category with a readable message.
 */
package com.ixmerio.app.data

class CommunityChatException(
    val failure: CommunityChatFailure,
    override val message: String,
) : Exception(message)
