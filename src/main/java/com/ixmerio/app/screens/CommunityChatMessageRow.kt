/*
 * Renders one community chat message as a row with a circular avatar on the left and a column
 * holding the sender label, an optional send time and the full body. The avatar comes from one of
 * three paths: the caller's own avatar variant for the user's messages, a fixed variant plus glyph
 * for seeded starter messages, or else the author's initial. Sizes pass through rd() before use.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.text.DateFormat
import java.util.Date

// Draws a single chat message row:
// the avatar on the left, then the sender's name, the send time and the body text.
@Composable
private fun CommunityChatMessageRow(message: CommunityChatMessage, avatarVariant: Int) {
    // Only ids with the starter prefix get a fixed pair of avatar variant and overlay glyph; an
    // author not among the five listed yields null, which falls back to the initial.
    val starterAvatar = if (message.id.startsWith("christmas-starter-")) {
        when (message.author) {
            "@wintermint" -> 0 to "☃\uFE0F"
            "@snowcap" -> 2 to "\uD83C\uDF85"
            "@sleighbell" -> 1 to "\uD83D\uDD14"
            "@mintcocoa" -> 3 to "☕"
            "@pineglow" -> 4 to "\uD83C\uDF84"
            else -> null
        }
    } else {
        null
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(34f.rd())
                .clip(CircleShape)
                .background(if (message.isMine) WalletStyle.circle else WalletStyle.panel),
            contentAlignment = Alignment.Center,
        ) {
            // Own messages always use avatarVariant, even when the id carries the starter prefix.
            if (message.isMine) {
                ProfileAvatar(variant = avatarVariant, modifier = Modifier.fillMaxSize())
            } else if (starterAvatar != null) {
                ProfileAvatar(variant = starterAvatar.first, modifier = Modifier.fillMaxSize())
                // The glyph comes after the avatar in the same centered Box, so it is drawn on top
                // of it.
                RefText(starterAvatar.second, 18f, WalletStyle.white)
            } else {
                // Worked example: "@alice " trims to "@alice", drops "@", takes "a" and uppercases
                // to "A"; an author that is blank or only "@" ends up blank and shows "?".
                RefText(
                    text = message.author.trim()
                        .removePrefix("@")
                        .take(1)
                        .uppercase()
                        .ifBlank { "?" },
                    size = 14f,
                    color = WalletStyle.white,
                    weight = FontWeight.SemiBold,
                )
            }
        }

        Spacer(Modifier.width(12f.rd()))

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A weight with fill = false lets a long name shrink and ellipsize on one line so
                // the time stays visible, while short names keep their natural width.
                RefText(
                    modifier = Modifier.weight(1f, fill = false),
                    text = if (message.isMine) "You" else message.author.ifBlank { "Holder" },
                    size = 15f,
                    color = WalletStyle.white,
                    weight = FontWeight.Medium,
                    maxLines = 1,
                )
                // A zero or negative timestamp counts as unknown, so both the time and its spacer
                // are left out.
                if (message.sentAtMillis > 0L) {
                    Spacer(Modifier.width(9f.rd()))
                    // Keyed on the timestamp, so the time is formatted again only when it changes;
                    // the SHORT style follows the default locale.
                    val sentTime = remember(message.sentAtMillis) {
                        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.sentAtMillis))
                    }
                    RefText(sentTime, 12f, WalletStyle.muted)
                }
            }
            Spacer(Modifier.height(6f.rd()))
            // The body has no line limit, so the row grows as tall as the message needs.
            RefText(
                modifier = Modifier.fillMaxWidth(),
                text = message.body,
                size = 16f,
                color = WalletStyle.white,
                maxLines = Int.MAX_VALUE,
            )
        }
    }
}
