package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.SquareLogo
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

@Composable
fun CommunityChatPlaceholderScreen(tokenName: String, onClose: () -> Unit) {
    // While this screen is composed, system back goes to onClose instead of the default back
    // handling.
    BackHandler(onBack = onClose)

    Column(
        Modifier
            .fillMaxSize()
            .background(WalletStyle.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header sizes pass through rd instead of raw dp; only the zero vertical padding uses
        // dp directly.
        Row(
            Modifier
                .fillMaxWidth()
                .height(rd(80f))
                .padding(horizontal = rd(20f), vertical = 0.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // clip comes before background and clickable, so the fill and the press indication are
            // drawn inside the circle.
            Box(
                Modifier
                    .size(rd(44f))
                    .clip(CircleShape)
                    .background(WalletStyle.panel)
                    .clickable(role = Role.Button, onClick = onClose)
                    .semantics {
                        // Gives the button a spoken label for accessibility services, since the
                        // box itself holds no text.
                        contentDescription = "Close chat"
                    },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("back", 22f, WalletStyle.white)
            }
            Spacer(Modifier.width(rd(14f)))
            RefText(tokenName, 19f, WalletStyle.white, FontWeight.SemiBold)
        }

        // Inside the Column, fillMaxSize takes only the height left below the header, so the logo
        // and note center in that space rather than on the whole screen.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                SquareLogo(size = 104f, radiusFactor = 0.18f)
                Spacer(Modifier.height(rd(20f)))
                // The message is fixed; tokenName appears only in the header.
                RefText("Chat coming soon", 17f, WalletStyle.muted, FontWeight.Medium)
            }
        }
    }
}
