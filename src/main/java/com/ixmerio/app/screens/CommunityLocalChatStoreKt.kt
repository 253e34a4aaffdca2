/*
 * Builds the chat feed by merging remote entries from other authors with the locally stored own
 * messages, ordered by send time, so the user's remote copies are dropped.
 */
@file:JvmName("CommunityLocalChatStoreKt")

package com.ixmerio.app.screens

import com.ixmerio.app.data.CommunityChatEntry

internal fun communityChatFeed(
    remote: List<CommunityChatEntry>,
    local: List<CommunityChatMessage>
): List<CommunityChatMessage> {
    val remoteMessages = remote
        .filterNot(CommunityChatEntry::isMine)
        .map { entry ->
            CommunityChatMessage(
                id = entry.id,
                author = entry.authorName,
                body = entry.text,
                sentAtMillis = entry.createdAtMillis,
                isMine = false
            )
        }
    // sortedBy is stable, so messages with equal times keep remote before local.
    return (remoteMessages + local).sortedBy(CommunityChatMessage::sentAtMillis)
}
