/*
 * Snapshot published by the repository; error holds the latest failure, and null means none.
 */
package com.ixmerio.app.data

data class CommunityChatState(
    val messages: List<CommunityChatEntry> = emptyList(),
    val loading: Boolean = false,
    val sending: Boolean = false,
    val canPost: Boolean = false,
    val error: CommunityChatException? = null,
)
