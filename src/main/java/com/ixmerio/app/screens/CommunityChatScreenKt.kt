/*
 * Renders the round token avatar for the chat screen. A null or blank artwork URI gives no image
 * model; otherwise the model is the stored local file when the store returns one, else the URI
 * string. A fallback, either a bundled drawable or the name's first letter, shows until the async
 * image reports success.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import coil3.compose.AsyncImage
import com.ixmerio.app.R
import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// Draws a token's artwork, or a letter fallback, inside a circle.
@Composable
private fun ChatTokenArtwork(
    tokenName: String,
    artworkUri: String?,
    useChristmasArtworkFallback: Boolean,
) {
    val context = LocalContext.current
    // Prefers a locally stored copy of the artwork over the original URI.
    val artworkModel = remember(artworkUri, context) {
        artworkUri
            ?.takeIf { it.isNotBlank() }
            ?.let { TokenLaunchArtworkStore.localArtworkFile(context, it) ?: it }
    }
    // Keyed on the model, so a new image starts hidden behind the fallback again instead of
    // keeping the previous true.
    var remoteArtworkReady by remember(artworkModel) { mutableStateOf(false) }

    Box(
        modifier = Modifier.size(rd(44f)).clip(CircleShape).background(WalletStyle.circle),
        contentAlignment = Alignment.Center,
    ) {
        // The fallback comes before the image in the Box, so the image stacks on top of it; the
        // fallback is removed only after a successful load.
        if (!remoteArtworkReady) {
            if (useChristmasArtworkFallback) {
                Image(
                    painter = painterResource(id = R.drawable.token_spxtr_christmas),
                    contentDescription = "${tokenName.ifBlank { "Token" }} artwork",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Example: "  pepe" gives "P"; an empty or all-space name gives "", which becomes
                // "$".
                val firstLetter = tokenName.trim().take(1).uppercase()
                RefText(
                    text = firstLetter.ifBlank { "$" },
                    size = 18f,
                    color = WalletStyle.white,
                    weight = FontWeight.Bold,
                )
            }
        }

        // With no model, no request is made and the flag stays false, so the fallback remains.
        if (artworkModel != null) {
            // The loading and error callbacks clear the flag, so a failed or restarted load brings
            // the fallback back.
            AsyncImage(
                model = artworkModel,
                contentDescription = "${tokenName.ifBlank { "Token" }} artwork",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onLoading = { remoteArtworkReady = false },
                onSuccess = { remoteArtworkReady = true },
                onError = { remoteArtworkReady = false },
            )
        }
    }
}
