/*
 * Reads scanned QR text as a canonical Solana address, or returns null when it can't. It tries
 * these forms in order: a preview deep link in DEBUG builds only, a bare key, a key with a
 * "solana:" prefix, and an https link on explorer.solana.com or solscan.io. Each non-preview form
 * is checked by canonicalSolanaPublicKey.
 */
package com.ixmerio.app.screens

import com.ixmerio.app.BuildConfig
import com.ixmerio.app.wallet.canonicalSolanaPublicKey

import java.net.URI

private const val MAX_SOLANA_TOKEN_QR_LENGTH = 2048

// UI-preview-only link; it is only resolved in DEBUG builds.
private const val LEGACY_TOKEN_LAUNCH_UI_PREVIEW_LINK = "eleven://token/spxtr"

fun parseSolanaTokenQrPayload(raw: String?): String? {
    // Length is checked before trimming, so surrounding whitespace counts toward the 2048 limit.
    if (raw == null || raw.length > MAX_SOLANA_TOKEN_QR_LENGTH) return null
    val payload = raw.trim()
    if (payload.isEmpty()) return null

    // UI-preview-only shortcut: in DEBUG builds these deep links resolve to the
    // preview token's mint address. Release builds handle them like any other payload.
    if (BuildConfig.DEBUG && (
            payload == "eleven://token/chtms" ||
                payload == LEGACY_TOKEN_LAUNCH_UI_PREVIEW_LINK
            )
    ) {
        return tokenLaunchUiPreviewResult().mintAddress
    }

    canonicalSolanaPublicKey(payload)?.let { return it }
    if (payload.startsWith("solana:", ignoreCase = true)) {
        // Once the prefix matches, this result is final even when null; the text never falls
        // through to URI parsing.
        return canonicalSolanaPublicKey(payload.substring("solana:".length))
    }

    // Text that isn't valid URI syntax returns null.
    val uri = try {
        URI(payload)
    } catch (e: Exception) {
        return null
    }
    // Text with no scheme has a null scheme, which compares unequal and is rejected. Any port,
    // user info, fragment or query is also rejected.
    if (
        !uri.scheme.equals("https", ignoreCase = true) ||
        uri.port != -1 ||
        uri.userInfo != null ||
        uri.rawFragment != null ||
        uri.rawQuery != null
    ) {
        return null
    }

    val pathPrefix = when {
        uri.host.equals("explorer.solana.com", ignoreCase = true) -> "/address/"
        uri.host.equals("solscan.io", ignoreCase = true) -> "/token/"
        else -> return null
    }
    val path = uri.rawPath ?: return null
    val candidate = path.takeIf { it.startsWith(pathPrefix) }
        ?.removePrefix(pathPrefix)
        ?.takeIf { it.isNotEmpty() && '/' !in it }
        ?: return null
    return canonicalSolanaPublicKey(candidate)
}
