/*
 * Keeps each user's own community chat messages in private shared preferences, stored as one JSON
 * array per user-and-wallet pair. The public read, append and clear methods each derive a hashed
 * preference key from the user id and wallet address, and they stop early when either value fails
 * validation. Append reads the stored list, adds the new message, keeps only the newest entries,
 * encodes the list and commits it synchronously. All three methods are synchronized on the object,
 * so no other call can run during append's read-modify-write.
 */
package com.ixmerio.app.screens

import android.content.Context
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object CommunityLocalChatStore {
    private const val PREFERENCES = "eleven-community-local-chat-v1"
    /**
     * This limit applies both to how many messages append keeps and to how many rows decode
     * accepts.
     */
    private const val MAX_MESSAGES = 200
    private const val MAX_MESSAGE_LENGTH = 500
    /**
     * This caps the encoded JSON text length on both write and read.
     */
    private const val MAX_STORED_LENGTH = 750_000
    private const val LOCAL_ID_PREFIX = "local-chat-"

    @Synchronized
    fun read(context: Context, userId: String, walletAddress: String): List<CommunityChatMessage> {
        // An invalid owner gives an empty history, the same result as having no stored entry.
        val key = ownerKey(userId, walletAddress) ?: return emptyList()
        val raw = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(key, null)
            ?: return emptyList()
        // Corrupt, oversized or invalid stored data decodes to null and is shown as empty. It is
        // not deleted here, and the next successful append overwrites it.
        return decode(raw).orEmpty()
    }

    @Synchronized
    fun append(
        context: Context,
        userId: String,
        walletAddress: String,
        text: String,
        nowMillis: Long = System.currentTimeMillis()
    ): List<CommunityChatMessage>? {
        val key = ownerKey(userId, walletAddress) ?: return null
        val normalizedText = text.trim()
        // Zero or negative times are refused here because validLocalMessage would make encode
        // reject them later anyway.
        if (normalizedText.isEmpty() || normalizedText.length > MAX_MESSAGE_LENGTH || nowMillis <= 0L) {
            return null
        }
        val message = CommunityChatMessage(
            id = LOCAL_ID_PREFIX + UUID.randomUUID(),
            author = "You",
            body = normalizedText,
            sentAtMillis = nowMillis,
            isMine = true
        )
        // Calling read inside the synchronized append works because JVM monitors are reentrant.
        // takeLast drops the oldest message: with 200 stored, adding one gives 201 and the first
        // is discarded.
        val updated = (read(context, userId, walletAddress) + message).takeLast(MAX_MESSAGES)
        val encoded = encode(updated) ?: return null
        val saved = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(key, encoded)
            .commit()
        // commit blocks until the write finishes, and on failure the caller gets null rather than
        // the unsaved list.
        return updated.takeIf { saved }
    }

    @Synchronized
    fun clear(context: Context, userId: String, walletAddress: String): Boolean {
        val key = ownerKey(userId, walletAddress) ?: return false
        return context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(key)
            .commit()
    }

    private fun ownerKey(userId: String, walletAddress: String): String? {
        val normalizedUserId = userId.takeIf {
            it.isNotBlank() && it.length <= 256 && it == it.trim() && it.none { character ->
                character.isISOControl() || character.isWhitespace()
            }
        } ?: return null
        // Only wallet addresses already in canonical form are accepted.
        val normalizedWallet = walletAddress.takeIf { canonicalSolanaPublicKey(it) == it } ?: return null
        // The checked user id cannot contain a NUL character, so two different id and wallet pairs
        // can never join into the same hashed input.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$normalizedUserId\u0000$normalizedWallet".toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, for example byte -1 masks
        // to 255 and gives ff, so the key is wallet: followed by 64 characters.
        return "wallet:" + digest.joinToString(separator = "") { byte ->
            val value = byte.toInt() and 0xff
            "${"0123456789abcdef"[value ushr 4]}${"0123456789abcdef"[value and 0x0f]}"
        }
    }

    private fun encode(messages: List<CommunityChatMessage>): String? {
        // A duplicate id, too many rows, an invalid message or over-length output makes encode
        // return null, and append then writes nothing.
        if (messages.size > MAX_MESSAGES || messages.map { it.id }.toSet().size != messages.size) {
            return null
        }
        if (messages.any { !it.validLocalMessage() }) {
            return null
        }
        val rows = JSONArray()
        messages.forEach { message ->
            rows.put(
                JSONObject()
                    .put("id", message.id)
                    .put("text", message.body)
                    .put("at", message.sentAtMillis)
            )
        }
        return rows.toString().takeIf { it.length <= MAX_STORED_LENGTH }
    }

    private fun decode(raw: String): List<CommunityChatMessage>? {
        if (raw.length > MAX_STORED_LENGTH) {
            return null
        }
        return try {
            val rows = JSONArray(raw)
            if (rows.length() > MAX_MESSAGES) {
                return null
            }
            val messages = buildList {
                for (index in 0 until rows.length()) {
                    val row = rows.getJSONObject(index)
                    // Only the id, text and time are stored, so author and isMine are rebuilt as
                    // the fixed local values.
                    add(
                        CommunityChatMessage(
                            id = row.getString("id"),
                            author = "You",
                            body = row.getString("text"),
                            sentAtMillis = row.getLong("at"),
                            isMine = true
                        )
                    )
                }
            }
            // A single bad row discards the whole list instead of being skipped.
            if (messages.map { it.id }.toSet().size != messages.size || messages.any { !it.validLocalMessage() }) {
                null
            } else {
                messages
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun CommunityChatMessage.validLocalMessage(): Boolean =
        id.startsWith(LOCAL_ID_PREFIX) &&
            (try {
                val suffix = id.removePrefix(LOCAL_ID_PREFIX)
                // The round trip accepts only suffixes already in the exact form that
                // UUID.toString prints.
                UUID.fromString(suffix).toString() == suffix
            } catch (_: Exception) {
                false
            }) &&
            author == "You" &&
            body.isNotEmpty() &&
            body.length <= MAX_MESSAGE_LENGTH &&
            body == body.trim() &&
            sentAtMillis > 0L &&
            isMine
}
