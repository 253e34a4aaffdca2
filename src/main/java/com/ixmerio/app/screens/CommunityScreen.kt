/*
 * Shows the Community tab as one vertical scroll: a mint address field with an Open button, a
 * status line, an optional draft token row, the user's tokens, an optional local community row and
 * a launch button. The field text and a refused flag are rememberSaveable, so they survive
 * recreation, and any edit clears refused. Open parses the input with parseSolanaTokenQrPayload
 * and either passes the result to onTokenScanned or sets refused. Every token row is drawn by
 * CommunityTokenRow, which only scanned purchases give a delete action.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.communitybuy.CommunityPurchasedToken
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.rs

/**
 * The Community tab: open a token by its scanned or pasted mint (a bare key, a solana: link or an
 * explorer link), the user's launch draft, and the tokens bought or scanned before, each with its
 * own delete, and in debug builds the local $SPXTR community. [message] is the app's answer to the last opened mint (e.g. a refused one).
 */
@Composable
internal fun CommunityScreen(
    onLaunchToken: () -> Unit,
    onDraftToken: () -> Unit,
    draftToken: LaunchTokenDraft?,
    draftTokenMint: String?,
    draftTokenOrigin: CommunityTokenOrigin?,
    previouslyPurchasedTokens: List<CommunityPurchasedToken>,
    scannedPurchases: List<CommunityScannedTokenPurchase>,
    onTokenScanned: (String) -> Unit,
    onOpenScannedToken: (String) -> Unit,
    onDeleteScannedToken: (String) -> Unit,
    onClearAllData: () -> Unit,
    onOpenMintRequest: () -> Unit = {},
    message: String? = null,
    modifier: Modifier = Modifier,
    onOpenLocalCommunity: (() -> Unit)? = null,
) {
    // onValueChange caps the saved text at 2048 characters.
    var input by rememberSaveable { mutableStateOf("") }
    // Set when a parse fails and cleared on every edit. While true, the refusal text replaces
    // message.
    var refused by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = rd(24f))) {
        Spacer(Modifier.height(rd(16f)))
        RefText("Community", 34f, WalletStyle.white, FontWeight.Light)
        Spacer(Modifier.height(rd(20f)))
        // Any edit, including a paste, is cut to 2048 characters and resets the refusal. The
        // placeholder is drawn only while input is empty, behind the field itself.
        BasicTextField(
            value = input,
            onValueChange = { input = it.take(2048); refused = false },
            singleLine = true,
            textStyle = TextStyle(color = WalletStyle.white, fontSize = rs(15f)),
            cursorBrush = SolidColor(WalletStyle.white),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(rd(18f))).background(WalletStyle.panel)
                .padding(horizontal = rd(16f), vertical = rd(14f)).semantics { contentDescription = "Token mint address" },
            decorationBox = { field ->
                if (input.isEmpty()) RefText("Scan or paste a token address", 15f, WalletStyle.muted)
                field()
            },
        )
        Spacer(Modifier.height(rd(12f)))
        // Enabled only when input has a non-whitespace character. A non-null parse result goes to
        // onTokenScanned, and a null one shows the refusal.
        RefPrimaryButton(
            text = "Open token",
            onClick = { parseSolanaTokenQrPayload(input)?.let(onTokenScanned) ?: run { refused = true } },
            modifier = Modifier.fillMaxWidth(),
            enabled = input.isNotBlank(),
        )
        (if (refused) "This is not a Solana token address." else message)?.let {
            // This line appears only when refused is true or message is non-null, and the refusal
            // wins over message.
            Spacer(Modifier.height(rd(10f)))
            RefText(it, 14f, WalletStyle.muted, maxLines = 3)
        }
        // The draft row needs both the draft and its mint. A blank name shows "Your token", and
        // the row has no delete.
        if (draftToken != null && draftTokenMint != null) {
            Spacer(Modifier.height(rd(24f)))
            CommunityTokenRow(draftToken.name.ifBlank { "Your token" }, draftToken.symbol, onDraftToken, null)
        }
        // The set of scanned mints is used below to drop duplicates from the earlier purchases.
        val purchasedMints = scannedPurchases.map { it.mintAddress }.toSet()
        // The heading shows when either list has entries.
        if (scannedPurchases.isNotEmpty() || previouslyPurchasedTokens.isNotEmpty()) {
            Spacer(Modifier.height(rd(24f)))
            RefText("Your tokens", 20f, WalletStyle.white, FontWeight.SemiBold)
        }
        // A missing name falls back to the mint's first 8 characters, and a missing symbol becomes
        // "" so TokenLogo uses the name.
        scannedPurchases.forEach { purchase ->
            CommunityTokenRow(purchase.name ?: purchase.mintAddress.take(8), purchase.symbol.orEmpty(), { onOpenScannedToken(purchase.mintAddress) }) {
                onDeleteScannedToken(purchase.mintAddress)
            }
        }
        // A mint found in both lists appears once, as the scanned row with its delete.
        previouslyPurchasedTokens.filter { it.mintAddress !in purchasedMints }.forEach { token ->
            CommunityTokenRow(token.mintAddress.take(8), "", { onOpenScannedToken(token.mintAddress) }, null)
        }
        // The local community row appears only when a callback is given. Its symbol is SPXTR with
        // the first character dropped.
        onOpenLocalCommunity?.let {
            Spacer(Modifier.height(rd(24f)))
            CommunityTokenRow(SPXTR, SPXTR.drop(1), it, null)
        }
        Spacer(Modifier.height(rd(24f)))
        RefGhostButton(text = "Launch a token", onClick = onLaunchToken, modifier = Modifier.fillMaxWidth())
        // The tall bottom spacer lets the last button scroll clear of anything overlaid at the
        // bottom.
        Spacer(Modifier.height(rd(120f)))
    }
}

/**
 * The open area takes all width left over from Delete. Delete is a separate click target beside
 * it, so tapping it never opens the token.
 */
@Composable
private fun CommunityTokenRow(name: String, symbol: String, onOpen: () -> Unit, onDelete: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = rd(12f)), verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).clickable(role = Role.Button, onClick = onOpen).semantics { contentDescription = "Open $name" },
            horizontalArrangement = Arrangement.spacedBy(rd(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 40dp logo with corners at 0.38 of its side.
            TokenLogo(name, symbol, rd(40f), 0.38f)
            RefText(name, 16f, WalletStyle.white, FontWeight.SemiBold, maxLines = 1)
        }
        if (onDelete != null) {
            RefText("Delete", 14f, WalletStyle.muted, FontWeight.Medium,
                Modifier.clickable(role = Role.Button, onClick = onDelete).semantics { contentDescription = "Delete $name" }.padding(rd(8f)))
        }
    }
}
