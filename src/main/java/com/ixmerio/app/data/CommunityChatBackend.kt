package com.ixmerio.app.data

/**
 * The room's chat service: the history after a cursor, a post, joining the room and removing the
 * user's own messages.
 */
interface CommunityChatBackend {
    suspend fun history(userId: String, after: String? = null): CommunityChatPage

    suspend fun post(userId: String, text: String): CommunityChatEntry

    suspend fun join(userId: String): Boolean

    suspend fun deleteMine(userId: String): Int
}
