/*
 * Gives the community screens small shared building blocks: brand-art and avatar constants, a
 * colour holder, a URI filter, and composables for images, token logos, a back button, chat rows,
 * a blob avatar, a padded panel and two button styles. Each composable clips a shape before
 * filling it with a WalletStyle colour, so the fill follows the outline, and sizes come from rd.
 * RefPrimaryButton and RefGhostButton both forward to the private RefButton and differ only in
 * their two colours.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

// The shared reference pieces the community screens draw with; art is a plain placeholder shape.

/** The app's brand art, shown as the chat room's image. */
internal const val ElevenBrandArt = "android.resource://com.ixmerio.app/drawable/eleven_in_app_logo"

/** The avatar variant of the app's own voice in chats. */
internal const val ElevenAvatarVariant = 0

internal object AppColors {
    val dashedBorder = Color(0x66FEFEFE)
}

internal object RemoteImageProvider {
    /** Only https and the app's own resources are loaded. */
    fun canLoad(uri: String?): Boolean =
        uri != null && (uri.startsWith("https://") || uri.startsWith("android.resource://com.ixmerio.app/"))
}

/**
 * Draws a circle of the given size filled with WalletStyle.circle and exposes contentDescription
 * to accessibility.
 */
@Composable
internal fun ReferenceRemoteImage(
    uri: String?,
    size: Dp,
    contentDescription: String,
    modifier: Modifier = Modifier,
    plainImage: Boolean = false,
) {
    Box(modifier.size(size).clip(CircleShape).background(WalletStyle.circle).semantics { this.contentDescription = contentDescription })
}

/**
 * The corner radius is size times radius, so radius is a fraction of the side. At 40dp and 0.38,
 * the corners are 15.2dp.
 */
@Composable
internal fun TokenLogo(name: String, symbol: String, size: Dp, radius: Float) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * radius)).background(WalletStyle.circle),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of symbol, or of name when symbol is blank, in upper case.
        // Symbol "" with name "alpha" gives "A", and if both are empty the text is empty.
        RefText(symbol.ifBlank { name }.take(1).uppercase(), 16f, WalletStyle.white, FontWeight.SemiBold)
    }
}

/**
 * A circular panel holding a 20-size back icon. The whole circle is the click target, announced as
 * a button with the given description.
 */
@Composable
internal fun BackReferenceButton(size: Dp, contentDescription: String, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(WalletStyle.panel)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        RefIcon(name = "back", size = 20f, color = WalletStyle.white)
    }
}

/** The picture of a profile image, or null to draw the avatar variant. */
@Composable
internal fun rememberProfileAvatarImage(imageUri: String?, fallbackUri: String?): ImageBitmap? = null

/**
 * Places a 40dp avatar to the left and, in the remaining width, the name in one muted line above
 * the message text.
 */
@Composable
internal fun ChatRow(
    name: String,
    text: String,
    avatarVariant: Int,
    modifier: Modifier = Modifier,
    avatarImage: ImageBitmap? = null,
    avatarContentDescription: String? = null,
    onAvatarClick: (() -> Unit)? = null,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(12f))) {
        ProfileAvatar(
            avatarVariant,
            Modifier.size(rd(40f)).clip(CircleShape)
                .then(if (onAvatarClick != null) Modifier.clickable(role = Role.Button, onClick = onAvatarClick) else Modifier)
                .semantics { avatarContentDescription?.let { contentDescription = it } },
        )
        Column(Modifier.weight(1f)) {
            RefText(name, 14f, WalletStyle.muted, FontWeight.SemiBold, maxLines = 1)
            RefText(text, 16f, WalletStyle.white)
        }
    }
}

@Composable
internal fun RefBlobAvatar(colors: Map<String, Color>, size: Dp, seed: Int) {
    // The fill uses the first colour in the map's iteration order, or black when the map is empty.
    Box(Modifier.size(size).clip(CircleShape).background(colors.values.firstOrNull() ?: WalletStyle.black))
}

@Composable
internal fun RefGlassPanel(
    modifier: Modifier = Modifier,
    topCorners: Boolean = false,
    paddingHorizontal: Dp = rd(16f),
    paddingTop: Dp = rd(14f),
    paddingBottom: Dp = rd(14f),
    content: @Composable () -> Unit,
) {
    // Padding is applied after the clip and background, so the panel colour also fills the padded
    // area.
    Box(
        modifier.clip(RoundedCornerShape(rd(28f))).background(WalletStyle.panel)
            .padding(start = paddingHorizontal, end = paddingHorizontal, top = paddingTop, bottom = paddingBottom),
    ) { content() }
}

/**
 * A cream button with ink text.
 */
@Composable
internal fun RefPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, inProgress: Boolean = false) =
    RefButton(text, onClick, modifier, enabled, inProgress, WalletStyle.cream, WalletStyle.ink)

/**
 * A button on the circle colour with white text.
 */
@Composable
internal fun RefGhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, inProgress: Boolean = false) =
    RefButton(text, onClick, modifier, enabled, inProgress, WalletStyle.circle, WalletStyle.white)

/**
 * When disabled, the button switches to the panel background and muted text, and clicks are off.
 * The description stays the full text in every state.
 */
@Composable
private fun RefButton(text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, inProgress: Boolean, background: Color, color: Color) {
    Box(
        modifier.height(rd(54f)).clip(CircleShape).background(if (enabled) background else WalletStyle.panel)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = text },
        contentAlignment = Alignment.Center,
    ) {
        // inProgress only swaps the label for an ellipsis. The button stays clickable if enabled.
        RefText(if (inProgress) "…" else text, 16f, if (enabled) color else WalletStyle.muted, FontWeight.SemiBold)
    }
}
