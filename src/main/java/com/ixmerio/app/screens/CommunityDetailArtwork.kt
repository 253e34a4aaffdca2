/*
 * Builds pieces of a token launch detail screen: a label and value row, a formatter that turns a
 * basis-point fee into a percent, and a rounded artwork tile. The tile resolves the artwork URI to
 * a locally stored file through TokenLaunchArtworkStore when one exists, otherwise it loads the
 * URI itself. A letter placeholder stays visible until the image load succeeds.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

@Composable
private fun CommunityLaunchDetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes only the width left after the value, so a long label is cut to
        // one line rather than pushing the value aside.
        RefText(label, 14f, WalletStyle.muted, modifier = Modifier.weight(1f), maxLines = 1)
        Spacer(Modifier.width(rd(10f)))
        RefText(value, 14f, WalletStyle.white, FontWeight.Medium, maxLines = 2)
    }
}

/**
 * Divides by 100, e.g. "150" gives 1.50, trimmed to "1.5%"; "1000" gives "10%" because
 * toPlainString avoids "1E+1"; non-numeric input such as "abc" returns "abc bps".
 */
fun launchFeePercent(feeBps: String): String {
    val percent = feeBps.toBigDecimalOrNull()?.movePointLeft(2)?.stripTrailingZeros()?.toPlainString()
    return percent?.plus("%") ?: "$feeBps bps"
}

@Composable
private fun CommunityDetailArtwork(tokenName: String, artworkUri: String?, isSpxtr: Boolean) {
    val context = LocalContext.current
    // Prefer a locally stored copy of the artwork, otherwise load the URI itself
    val resolvedArtwork = remember(artworkUri, context) {
        // A blank URI counts as no artwork, so no image is composed.
        artworkUri?.takeIf(String::isNotBlank)?.let { encoded ->
            TokenLaunchArtworkStore.localArtworkFile(context, encoded) ?: encoded
        }
    }
    // Keyed on the resolved artwork so a new image resets the flag and the placeholder returns.
    var remoteArtworkFinished by remember(resolvedArtwork) { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(rd(96f))
            .clip(RoundedCornerShape(rd(22f)))
            .background(WalletStyle.panel),
        contentAlignment = Alignment.Center,
    ) {
        if (isSpxtr) {
            SpxtrArtwork(Modifier.fillMaxSize())
        } else {
            // The placeholder is drawn beneath the image and remains after a load error.
            if (!remoteArtworkFinished) {
                // " bob" gives "B"; a blank name gives "$".
                val fallback = tokenName.trim().take(1).uppercase().ifBlank { "$" }
                RefText(fallback, 35f, WalletStyle.white, FontWeight.Bold)
            }
            resolvedArtwork?.let { imageUrl ->
                AsyncImage(
                    model = imageUrl,
                    contentDescription = "${tokenName.ifBlank { "Token" }} artwork",
                    contentScale = ContentScale.Crop,
                    onLoading = { remoteArtworkFinished = false },
                    onSuccess = { remoteArtworkFinished = true },
                    onError = { remoteArtworkFinished = false },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}
