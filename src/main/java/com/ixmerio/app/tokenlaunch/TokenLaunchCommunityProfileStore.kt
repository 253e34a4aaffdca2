/*
 * Keeps each user's token name, symbol and artwork URI for one mint as an encoded string in
 * private SharedPreferences. save builds the record from a LaunchTokenDraft, and read decodes it
 * and checks that the owner and mint match. Both use the artwork check, but save refuses a record
 * whose image is not durable, while read only clears that image.
 */
package com.ixmerio.app.tokenlaunch

import android.content.Context
import com.ixmerio.app.screens.LaunchTokenDraft
import java.security.MessageDigest

object TokenLaunchCommunityProfileStore {
    private const val PREFERENCES = "eleven-token-community-profile-mainnet-v1"

    fun read(
        context: Context,
        userId: String,
        mintAddress: String
    ): StoredTokenLaunchCommunityProfile? {
        // An owner or mint that fails the check returns null before preferences are opened.
        if (!validOwnerAndMint(userId, mintAddress)) {
            return null
        }
        val raw = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(key(userId, mintAddress), null)
            ?: return null
        val profile = decodeTokenLaunchCommunityProfile(raw) ?: return null
        // A record stored under this key but naming another owner or mint is ignored.
        if (profile.userId != userId || profile.mintAddress != mintAddress) {
            return null
        }
        // An image that is no longer durable is cleared, so the name and symbol are still
        // returned.
        return if (
            profile.imageUri != null &&
            !hasDurableArtworkAccess(context, profile.imageUri)
        ) {
            profile.copy(imageUri = null)
        } else {
            profile
        }
    }

    fun save(
        context: Context,
        userId: String,
        mintAddress: String,
        draft: LaunchTokenDraft
    ): Boolean {
        val profile = StoredTokenLaunchCommunityProfile(
            userId,
            mintAddress,
            draft.name,
            draft.symbol,
            draft.imageUri
        )
        // If encoding fails, the result is false and nothing is written.
        val encoded = encodeTokenLaunchCommunityProfile(profile) ?: return false
        if (
            profile.imageUri != null &&
            !hasDurableArtworkAccess(context, profile.imageUri)
        ) {
            return false
        }
        // commit writes synchronously on the caller's thread, and its success becomes save's
        // result.
        return context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(key(userId, mintAddress), encoded)
            .commit()
    }

    // Preference key is the hex SHA-256 of the owner and mint, separated by a NUL character.
    private fun key(userId: String, mintAddress: String): String {
        // The NUL separator keeps pairs such as "ab"+"c" and "a"+"bc" from producing the same key.
        return MessageDigest.getInstance("SHA-256").digest(
            "$userId\u0000$mintAddress".toByteArray(Charsets.UTF_8)
        ).joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }
}
