/*
 * Holds one chat message with its author, text, send time and ownership flag.
 */
package com.ixmerio.app.screens

internal data class CommunityChatMessage(
    val id: String,
    val author: String,
    val body: String,
    val sentAtMillis: Long,
    val isMine: Boolean,
)
