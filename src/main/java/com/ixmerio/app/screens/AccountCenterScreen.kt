package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

/**
 * The account center, opened over the root tabs: the profile avatar under a header whose back
 * button returns to the tab it was opened from, and the log-out button.
 */
@Composable
fun AccountCenterScreen(avatarVariant: Int, onBack: () -> Unit, onLogout: () -> Unit = {}) {
    Column(Modifier.fillMaxSize().background(WalletStyle.background).padding(horizontal = rd(20f))) {
        Row(Modifier.fillMaxWidth().height(rd(56f)), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(rd(44f))
                    .clip(CircleShape)
                    .background(WalletStyle.panel)
                    .clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = "Back" },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("back", 20f, WalletStyle.white)
            }
            Spacer(Modifier.width(rd(12f)))
            RefText("Account center", 20f, WalletStyle.white, FontWeight.Medium)
        }
        Spacer(Modifier.height(rd(24f)))
        ProfileAvatar(avatarVariant, Modifier.size(rd(88f)).align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(rd(32f)))
        Box(
            Modifier
                .fillMaxWidth()
                .height(rd(52f))
                .clip(CircleShape)
                .background(WalletStyle.panel)
                .clickable(role = Role.Button, onClick = onLogout)
                .semantics { contentDescription = "Log out" },
            contentAlignment = Alignment.Center,
        ) {
            RefText("Log out", 16f, WalletStyle.white, FontWeight.Medium)
        }
    }
}
