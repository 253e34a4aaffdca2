/*
 * Picks an explorer target for a confirmed token launch and opens it in an outside viewer. The
 * target is either a backend explorer page, built only from a bare http(s) origin, or a Solscan
 * transaction URL, and opening it sends a VIEW intent that reports whether any app took it.
 */
package com.ixmerio.app.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI

fun tokenLaunchExplorerDestination(
    draft: LaunchTokenDraft,
    result: ConfirmedTokenLaunch?,
    backendBaseUrl: String,
): TokenLaunchExplorerDestination? {
    // Without a confirmed result there is nothing to link to.
    val mintAddress = result?.mintAddress ?: return null

    // uiPreview's synthetic result links to the backend explorer page;
    // any other confirmed launch links to its transaction on Solscan.
    return if (
        isTokenLaunchUiPreview(draft.symbol) &&
        mintAddress == tokenLaunchUiPreviewResult().mintAddress
    ) {
        val explorerUrl = backendExplorerPageUrl(backendBaseUrl) ?: return null
        TokenLaunchExplorerDestination(
            url = explorerUrl,
            contentDescription = "View token page",
            isSolscan = false,
        )
    } else {
        val solscanUrl = purchaseHistorySolscanUrl(result.signature) ?: return null
        TokenLaunchExplorerDestination(
            url = solscanUrl,
            contentDescription = "Check Transaction on Solscan",
            isSolscan = true,
        )
    }
}

fun backendExplorerPageUrl(backendBaseUrl: String): String? {
    // A malformed base URL yields null instead of throwing.
    val uri = runCatching { URI(backendBaseUrl.trim()) }.getOrNull() ?: return null
    val host = uri.host
    // Only a bare origin passes; user info, a query, a fragment or a path other than empty or "/"
    // rejects it.
    if (
        host.isNullOrBlank() ||
        uri.userInfo != null ||
        uri.rawQuery != null ||
        uri.rawFragment != null ||
        uri.rawPath != null && uri.rawPath != "" && uri.rawPath != "/"
    ) {
        return null
    }
    val trusted = uri.scheme == "https" ||
        uri.scheme == "http" && host in setOf("localhost", "127.0.0.1", "::1")
    if (!trusted) return null
    // Resolving an absolute path puts /explorer at the origin's root.
    return runCatching { uri.resolve("/explorer").toASCIIString() }.getOrNull()
}

fun openTokenLaunchExplorer(
    context: Context,
    destination: TokenLaunchExplorerDestination,
): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(destination.url))
    // A non-Activity context needs a new task to start an activity.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A missing handler or a denied launch gives false, and other errors are rethrown.
    return runCatching {
        context.startActivity(intent)
        true
    }.getOrElse { error ->
        when (error) {
            is ActivityNotFoundException, is SecurityException -> false
            else -> throw error
        }
    }
}
