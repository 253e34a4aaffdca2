/*
 * One chat message; isMine marks entries posted by the current user.
 */
package com.ixmerio.app.data

data class CommunityChatEntry(
    val id: String,
    val authorName: String,
    val text: String,
    val createdAtMillis: Long,
    val isMine: Boolean,
)
