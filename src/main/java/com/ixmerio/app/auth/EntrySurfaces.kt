/*
 * Draws the full-screen surfaces shown before or over the app's content: splash, sign-in, session
 * shield, device unlock and a blank privacy cover. Each surface only reads the auth or unlock
 * state it is given and reports taps through callbacks, so no state changes here. They share one
 * centred column layout, a muted note style and a rounded full-width button whose accessibility
 * label is its own text.
 */
package com.ixmerio.app.auth

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.ixmerio.app.R
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import kotlinx.coroutines.delay

/** The splash mark fades in, then the intro ends; past its deadline it ends regardless. */
@Composable
internal fun IntroSurface(onFinishIntro: () -> Unit) {
    // Taken once, so recomposition does not move the deadline.
    val startedAt = remember { SystemClock.elapsedRealtime() }
    val reveal = remember { Animatable(0f) }
    // Ends the intro after the 900 ms fade.
    LaunchedEffect(Unit) {
        reveal.animateTo(1f, tween(900))
        onFinishIntro()
    }
    // A separate end path that does not wait for the animation. Polling every 250 ms means it can
    // end up to a quarter second after the deadline.
    LaunchedEffect(Unit) {
        while (!introDeadlineReached(startedAt, SystemClock.elapsedRealtime())) delay(250)
        onFinishIntro()
    }
    Box(Modifier.fillMaxSize().background(WalletStyle.background), contentAlignment = Alignment.Center) {
        Image(
            painterResource(R.drawable.eleven_splash_mark),
            contentDescription = "Eleven",
            modifier = Modifier.size(rd(120f)).alpha(reveal.value),
        )
    }
}

/** Sign-in with each social provider; while one runs, its progress instead. */
@Composable
internal fun LoginSurface(authState: ElevenAuthState, onSignIn: (SocialLoginProvider) -> Unit) {
    EntryColumn {
        Image(painterResource(R.drawable.login_reference_artwork), contentDescription = null, modifier = Modifier.size(rd(220f)))
        Spacer(Modifier.height(rd(24f)))
        RefText("Sign in to Eleven", 28f, WalletStyle.white, FontWeight.Light)
        Spacer(Modifier.height(rd(24f)))
        // Unconfigured and signing-in phases show a note instead of buttons. Every other phase
        // offers one button per provider, in enum order.
        when (authState.phase) {
            AuthPhase.UNCONFIGURED -> EntryNote("Sign-in is not available in this build.")
            AuthPhase.SIGNING_IN -> EntryNote("Signing in…")
            else -> SocialLoginProvider.entries.forEach { provider ->
                val name = when (provider) {
                    SocialLoginProvider.GOOGLE -> "Google"
                    SocialLoginProvider.APPLE -> "Apple"
                }
                // Only Google gets an icon. The Apple button has text alone.
                EntryButton("Continue with $name", if (provider == SocialLoginProvider.GOOGLE) R.drawable.reference_google else null) {
                    onSignIn(provider)
                }
            }
        }
        // Any failure message is shown below, whatever the phase.
        authState.message?.let { EntryNote(it) }
    }
}

/** Shown while a stored session is restored or cannot be confirmed; retry once the checks allow it. */
@Composable
internal fun SessionShieldSurface(authState: ElevenAuthState?, onRetry: () -> Unit, onLogout: () -> Unit) {
    EntryColumn {
        Image(painterResource(R.drawable.eleven_splash_mark), contentDescription = null, modifier = Modifier.size(rd(96f)))
        Spacer(Modifier.height(rd(24f)))
        RefText(
            if (authState?.phase == AuthPhase.SESSION_UNVERIFIED) "Your session could not be confirmed" else "Restoring your session",
            22f, WalletStyle.white, FontWeight.Light, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(rd(24f)))
        // Retry depends only on retryAvailable, so it can appear in either phase. A null state
        // shows the restoring text with no buttons.
        if (authState?.retryAvailable == true) EntryButton("Try again", null, onRetry)
        // Log out is offered only once the session is known to be unconfirmed, not while it is
        // still restoring.
        if (authState?.phase == AuthPhase.SESSION_UNVERIFIED) EntryButton("Log out", null, onLogout)
    }
}

/** The app stays locked until the device's own lock prompt is passed by the signed-in user. */
@Composable
internal fun DeviceUnlockSurface(
    unlockState: DeviceUnlockState,
    onUnlock: () -> Unit,
    onOpenSecuritySettings: () -> Unit,
    onLogout: () -> Unit,
) {
    EntryColumn {
        Image(painterResource(R.drawable.eleven_splash_mark), contentDescription = null, modifier = Modifier.size(rd(96f)))
        Spacer(Modifier.height(rd(24f)))
        // With no device lock set, the prompt cannot run, so the user is sent to the security
        // settings instead of being offered an unlock.
        if (unlockState.phase == DeviceUnlockPhase.DEVICE_LOCK_REQUIRED) {
            RefText("Set a screen lock to use Eleven", 22f, WalletStyle.white, FontWeight.Light, textAlign = TextAlign.Center)
            Spacer(Modifier.height(rd(24f)))
            EntryButton("Open security settings", null, onOpenSecuritySettings)
        } else {
            RefText("Eleven is locked", 22f, WalletStyle.white, FontWeight.Light)
            Spacer(Modifier.height(rd(24f)))
            // Unlock shows only when a retry is allowed. Log out below is always offered.
            if (unlockState.retryAvailable) EntryButton("Unlock", null, onUnlock)
        }
        EntryButton("Log out", null, onLogout)
    }
}

/** The plain cover behind the device's lock prompt: nothing of the app shows through. */
@Composable
internal fun PrivateContainerContent() {
    // Only the background colour, with no content or semantics.
    Box(Modifier.fillMaxSize().background(WalletStyle.background))
}

/**
 * Centres its content both ways, with a fixed side padding.
 */
@Composable
private fun EntryColumn(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(WalletStyle.background).padding(horizontal = rd(32f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
private fun EntryNote(text: String) {
    RefText(text, 15f, WalletStyle.muted, textAlign = TextAlign.Center, modifier = Modifier.padding(vertical = rd(8f)))
}

/**
 * The icon is decorative, so screen readers announce only the label set in semantics.
 */
@Composable
private fun EntryButton(label: String, icon: Int?, onClick: () -> Unit) {
    Row(
        Modifier
            .padding(vertical = rd(6f))
            .fillMaxWidth()
            .height(rd(52f))
            .clip(RoundedCornerShape(rd(26f)))
            .background(WalletStyle.panel)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // With no icon, the label is centred alone.
        icon?.let {
            Image(painterResource(it), contentDescription = null, modifier = Modifier.size(rd(20f)))
            Spacer(Modifier.width(rd(10f)))
        }
        RefText(label, 16f, WalletStyle.white, FontWeight.Medium)
    }
}
