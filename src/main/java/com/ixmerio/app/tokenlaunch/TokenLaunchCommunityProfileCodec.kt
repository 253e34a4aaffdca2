/*
 * Serializes a community token profile to versioned JSON and parses it back, applying the same
 * validation in both directions. Encoding validates first, then builds the JSON, and returns null
 * if the result exceeds 5,000 characters. Decoding checks the length, requires exactly the six
 * profile keys and version 1, type-checks each field, then validates the rebuilt profile.
 * hasDurableArtworkAccess is a separate runtime check that also consults the artwork store and the
 * persisted read grants.
 */
package com.ixmerio.app.tokenlaunch

import android.content.Context
import android.net.Uri
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import org.json.JSONObject
import java.net.URI

private const val MAX_PROFILE_CHARS = 5_000

fun encodeTokenLaunchCommunityProfile(
    value: StoredTokenLaunchCommunityProfile,
): String? {
    if (!validCommunityProfile(value)) return null
    val raw = JSONObject()
        .put("version", 1)
        .put("userId", value.userId)
        .put("mintAddress", value.mintAddress)
        .put("name", value.name)
        .put("symbol", value.symbol)
        .put("imageUri", value.imageUri ?: JSONObject.NULL)
        .toString()
    // Returns null instead of truncating, so decode never sees an encoded value that it would
    // reject for its size.
    return raw.takeIf { it.length <= MAX_PROFILE_CHARS }
}

fun decodeTokenLaunchCommunityProfile(raw: String): StoredTokenLaunchCommunityProfile? {
    if (raw.isEmpty() || raw.length > MAX_PROFILE_CHARS) return null
    // Parse errors and other exceptions become null; the inner returns leave the whole function,
    // because runCatching is inline.
    return runCatching {
        val root = JSONObject(raw)
        val keys = root.keys().asSequence().toSet()
        // Set equality rejects both missing and extra keys; the version must parse as Integer 1,
        // so "1.0" or "\"1\"" fails.
        if (keys != PROFILE_KEYS || root.get("version") != 1) return null
        // A JSON null maps to a missing image; a number or object makes the whole profile invalid.
        val imageUri = when (val value = root.get("imageUri")) {
            JSONObject.NULL -> null
            is String -> value
            else -> return null
        }
        val profile = StoredTokenLaunchCommunityProfile(
            userId = root.get("userId") as? String ?: return null,
            mintAddress = root.get("mintAddress") as? String ?: return null,
            name = root.get("name") as? String ?: return null,
            symbol = root.get("symbol") as? String ?: return null,
            imageUri = imageUri,
        )
        // Revalidates after construction so a decoded profile meets exactly the rules that encode
        // enforces.
        profile.takeIf(::validCommunityProfile)
    }.getOrNull()
}

/**
 * Names are limited by UTF-8 bytes, not characters, so eleven three-byte characters (33 bytes)
 * fail; symbols must be 1 to 10 uppercase ASCII letters or digits.
 */
private fun validCommunityProfile(value: StoredTokenLaunchCommunityProfile): Boolean =
    validOwnerAndMint(value.userId, value.mintAddress) &&
        value.name.isNotBlank() &&
        value.name == value.name.trim() &&
        value.name.toByteArray(Charsets.UTF_8).size <= 32 &&
        value.name.none(Char::isISOControl) &&
        value.symbol.matches(Regex("[A-Z0-9]{1,10}")) &&
        validCommunityArtworkUri(value.imageUri)

/**
 * The mint passes only if canonicalSolanaPublicKey returns a string equal to the input.
 */
internal fun validOwnerAndMint(userId: String, mintAddress: String): Boolean =
    safeIdentity(userId, 256) &&
        canonicalSolanaPublicKey(mintAddress) == mintAddress

private fun validCommunityArtworkUri(value: String?): Boolean {
    if (value == null) return true
    // Allows 12 to 2,048 characters, with no surrounding, embedded or control whitespace.
    if (value.length !in 12..2_048 ||
        value != value.trim() ||
        value.any { it.isWhitespace() || it.isISOControl() }
    ) return false
    if (isPublicTokenHttpsUrl(value)) return true
    // Other URIs pass only as hierarchical content URIs with an authority, a path and no fragment;
    // a URISyntaxException yields false.
    return runCatching {
        val uri = URI(value)
        uri.scheme == "content" &&
            !uri.isOpaque &&
            !uri.rawAuthority.isNullOrBlank() &&
            !uri.rawPath.isNullOrBlank() &&
            uri.rawFragment == null
    }.getOrDefault(false)
}

// Public HTTPS artwork, app-stored artwork, or a content URI with a persisted read grant.
internal fun hasDurableArtworkAccess(context: Context, imageUri: String): Boolean {
    if (isPublicTokenHttpsUrl(imageUri)) return true
    if (TokenLaunchArtworkStore.hasDurableAccess(context, imageUri)) return true
    val uri = Uri.parse(imageUri)
    if (uri.scheme != "content") return false
    // A failure while reading the persisted permissions counts as no access.
    return runCatching {
        context.contentResolver.persistedUriPermissions.any { permission ->
            permission.isReadPermission && permission.uri == uri
        }
    }.getOrDefault(false)
}

/**
 * The exact key set that decode requires.
 */
private val PROFILE_KEYS = setOf(
    "version",
    "userId",
    "mintAddress",
    "name",
    "symbol",
    "imageUri",
)
