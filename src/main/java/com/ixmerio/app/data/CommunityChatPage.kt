/*
 * One history fetch: entries, next cursor, posting permission and deletion version.
 */
package com.ixmerio.app.data

data class CommunityChatPage(
    val messages: List<CommunityChatEntry>,
    val nextCursor: String,
    val canPost: Boolean,
    val deletionVersion: Long = 0,
)
