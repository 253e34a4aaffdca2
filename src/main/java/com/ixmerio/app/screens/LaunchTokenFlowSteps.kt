/*
 * Provides the wizard's pieces, which the caller composes into its own container. Most step
 * composables emit loose children with no wrapper of their own, so the caller's layout decides
 * their arrangement. Each form step receives the current draft and reports edits as a copy of it,
 * or, for the image step, as the new image string. It also displays whatever validation message
 * the caller passes in. launchTokenValidationMessage checks a single step, and
 * launchTokenDraftValidationMessage runs that check over every step in enum order. The footers
 * choose between step navigation and a launch-status button, and the confirmed step draws and
 * copies a QR code of the token's link.
 */
package com.ixmerio.app.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.ixmerio.app.BuildConfig
import com.ixmerio.app.tokenlaunch.TokenLaunchArtworkStore
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.rs
import com.ixmerio.app.wallet.QrCodeMatrix
import kotlinx.coroutines.launch

// The launch wizard's header, steps, footers and checks, as LaunchTokenFlowBoxContent lays them out.

@Composable
internal fun LaunchFlowHeader(title: String, editable: Boolean, onBack: () -> Unit, onEdit: () -> Unit) {
    // The back button is always present. The title takes the remaining width, and the Close link
    // is added only when the flow is editable.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = rd(16f), vertical = rd(12f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BackReferenceButton(rd(44f), "Back", onBack)
        RefText(title, 22f, WalletStyle.white, FontWeight.Medium, Modifier.weight(1f).padding(start = rd(16f)), maxLines = 1)
        if (editable) {
            // Despite its label, this link calls onEdit, so what Close does is up to the caller's
            // handler.
            RefText("Close", 15f, WalletStyle.muted, FontWeight.Medium,
                Modifier.clickable(role = Role.Button, onClick = onEdit).semantics { contentDescription = "Close launch" }.padding(rd(8f)))
        }
    }
}

/**
 * The when is exhaustive with no else, so a new phase fails to compile until it is given a title
 * here. The three in-flight phases share one title.
 */
internal fun launchFlowTitle(phase: LaunchTokenExecutionPhase): String = when (phase) {
    LaunchTokenExecutionPhase.EDITING -> "Launch a token"
    LaunchTokenExecutionPhase.PREPARING,
    LaunchTokenExecutionPhase.SIGNING,
    LaunchTokenExecutionPhase.CONFIRMING -> "Launching"
    LaunchTokenExecutionPhase.CONFIRMED -> "Token launched"
    LaunchTokenExecutionPhase.FAILED -> "Launch failed"
}

@Composable
internal fun LaunchWaitingStep(title: String, detail: String) {
    // Both lines are centred and stacked with a fixed gap.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(rd(10f))) {
        RefText(title, 24f, WalletStyle.white, FontWeight.Medium, textAlign = TextAlign.Center)
        RefText(detail, 15f, WalletStyle.muted, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun LaunchImageStep(
    draft: LaunchTokenDraft,
    onDraftChange: (String) -> Unit,
    validationMessage: String?,
    compact: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // importing is plain remember, not saveable, so it resets to false if the screen is recreated.
    // It drives the button's disabled and in-progress state while pickLaunchImage runs.
    val importing = remember { mutableStateOf(false) }
    // The device's picker answers with a content URI; the image is copied into the app's own
    // artwork files before the draft takes it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { pickLaunchImage(onDraftChange, context, uri, importing) }
    }
    StepTitle("Token image", "Pick the artwork people will see for your token.")
    // compact mode shrinks both the gap and the artwork, 140 instead of 200.
    Spacer(Modifier.height(rd(if (compact) 14f else 24f)))
    LaunchArtwork(draft.imageUri, if (compact) 140f else 200f)
    Spacer(Modifier.height(rd(16f)))
    // The label reflects whether the draft has an image. The picker is limited to image MIME
    // types, and a cancelled pick returns a null uri and changes nothing.
    RefGhostButton(
        text = if (draft.imageUri == null) "Choose image" else "Change image",
        onClick = { picker.launch("image/*") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !importing.value,
        inProgress = importing.value,
    )
    ValidationText(validationMessage)
}

@Composable
internal fun LaunchIdentityStep(draft: LaunchTokenDraft, onDraftChange: (LaunchTokenDraft) -> Unit, validationMessage: String?) {
    StepTitle("Name and ticker", "How your token is called and traded.")
    LaunchField("Token name", draft.name) { onDraftChange(draft.copy(name = it)) }
    // The ticker is uppercased as it is typed, but the name is stored untrimmed; trimming happens
    // only in the checks.
    LaunchField("Ticker symbol", draft.symbol) { onDraftChange(draft.copy(symbol = it.uppercase())) }
    ValidationText(validationMessage)
}

@Composable
internal fun LaunchDescriptionStep(draft: LaunchTokenDraft, onDraftChange: (LaunchTokenDraft) -> Unit, validationMessage: String?) {
    StepTitle("Description", "Tell people what your token is for.")
    // Multi-line input; the 500-character limit is checked later, not enforced while typing.
    LaunchField("Token description", draft.description, singleLine = false) { onDraftChange(draft.copy(description = it)) }
    ValidationText(validationMessage)
}

@Composable
internal fun LaunchDetailsStep(draft: LaunchTokenDraft, onDraftChange: (LaunchTokenDraft) -> Unit, validationMessage: String?) {
    StepTitle("Links", "Optional: where your community can find you.")
    LaunchField("X handle", draft.xHandle) { onDraftChange(draft.copy(xHandle = it)) }
    LaunchField("Telegram handle", draft.telegramHandle) { onDraftChange(draft.copy(telegramHandle = it)) }
    LaunchField("Website", draft.websiteUrl) { onDraftChange(draft.copy(websiteUrl = it)) }
    ValidationText(validationMessage)
}

@Composable
internal fun LaunchDbcStep(draft: LaunchTokenDraft, onDraftChange: (LaunchTokenDraft) -> Unit, validationMessage: String?) {
    // The paired asset and network are shown from the draft but cannot be edited in this step.
    StepTitle("Bonding curve", "Paired with ${draft.pairedAsset} on ${draft.network}.")
    LaunchField("Total supply", draft.totalSupply) { onDraftChange(draft.copy(totalSupply = it)) }
    LaunchField("Fee (basis points)", draft.feeBps) { onDraftChange(draft.copy(feeBps = it)) }
    LaunchField("Migration threshold (SOL)", draft.migrationThresholdSol) { onDraftChange(draft.copy(migrationThresholdSol = it)) }
    LaunchField("Supply on migration (%)", draft.supplyOnMigrationPercent) { onDraftChange(draft.copy(supplyOnMigrationPercent = it)) }
    LaunchToggle("Launch protection", draft.launchProtectionEnabled) { onDraftChange(draft.copy(launchProtectionEnabled = it)) }
    LaunchToggle("Vest creator tokens", draft.vestCreatorTokens) { onDraftChange(draft.copy(vestCreatorTokens = it)) }
    // The vesting fields are hidden when the toggle is off, yet their values stay in the draft.
    // They are checked only while vesting is on.
    if (draft.vestCreatorTokens) {
        LaunchField("Vested supply (%)", draft.vestedSupplyPercent) { onDraftChange(draft.copy(vestedSupplyPercent = it)) }
        LaunchField("Vesting months", draft.vestingDurationMonths) { onDraftChange(draft.copy(vestingDurationMonths = it)) }
    }
    ValidationText(validationMessage)
}

@Composable
internal fun LaunchConfirmedStep(draft: LaunchTokenDraft, confirmed: ConfirmedTokenLaunch?, compact: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // copying disables the copy button during the copy; copied switches its label and stays set
    // for as long as this composable lives.
    val copying = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    // The QR carries the token's link: the preview's app link, or the mint's Solscan page.
    val presentation = TokenLaunchConfirmationPresentation(
        ticker = "$" + draft.symbol.trim().uppercase(),
        tokenLink = confirmed?.mintAddress?.let { mint ->
            if (isTokenLaunchUiPreview(draft.symbol) && mint == tokenLaunchUiPreviewResult().mintAddress) {
                // When confirmed is null there is no link, so the whole QR and copy section is
                // skipped.
                TOKEN_LAUNCH_UI_PREVIEW_LINK
            } else {
                "https://solscan.io/token/$mint"
            }
        },
    )
    // Recomputed only when the draft or the confirmed result changes. A null destination omits the
    // explorer button.
    val explorer = remember(draft, confirmed) { tokenLaunchExplorerDestination(draft, confirmed, BuildConfig.MARKET_DATA_URL) }
    LaunchArtwork(draft.imageUri, if (compact) 96f else 140f)
    Spacer(Modifier.height(rd(16f)))
    RefText("${draft.name} is live", 26f, WalletStyle.white, FontWeight.Medium, textAlign = TextAlign.Center)
    RefText(presentation.ticker, 16f, WalletStyle.muted, textAlign = TextAlign.Center)
    confirmed?.let { RefText(it.mintAddress, 13f, WalletStyle.muted, textAlign = TextAlign.Center) }
    presentation.tokenLink?.let { link ->
        val matrix = remember(link) { QrCodeMatrix.encode(link) }
        Spacer(Modifier.height(rd(16f)))
        Canvas(
            Modifier.size(rd(if (compact) 180f else 240f)).clip(RoundedCornerShape(rd(20f))).background(Color.White)
                .semantics { contentDescription = "QR code of ${presentation.ticker}" },
        ) {
            // The code fills 86% of the shorter side and leaves the rest as white margin. For
            // example, a 600 px square with a 25-module matrix gives side 516 and cells of 20.64
            // px, offset 42 px from each edge.
            val side = size.minDimension * 0.86f
            val cell = side / matrix.size
            val origin = Offset((size.width - side) / 2, (size.height - side) / 2)
            // The same size bounds both axes. Only set modules are drawn in black; unset ones show
            // the white background.
            for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
                if (matrix[x, y]) drawRect(Color.Black, origin + Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
        Spacer(Modifier.height(rd(16f)))
        // The copy receives the already-encoded matrix, so it matches the drawn QR rather than
        // re-encoding the link.
        RefPrimaryButton(
            text = if (copied.value) "QR code copied" else "Copy QR code",
            onClick = { scope.launch { copyLaunchQrCode(context, matrix, copying, copied) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !copying.value,
            inProgress = copying.value,
        )
    }
    explorer?.let { destination ->
        Spacer(Modifier.height(rd(12f)))
        // The destination's accessibility text doubles as the button label.
        RefGhostButton(
            text = destination.contentDescription,
            onClick = { openTokenLaunchExplorer(context, destination) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
internal fun LaunchFailedStep(message: String, onEdit: () -> Unit) {
    RefText("Launch failed", 24f, WalletStyle.white, FontWeight.Medium, textAlign = TextAlign.Center)
    Spacer(Modifier.height(rd(10f)))
    RefText(message, 15f, WalletStyle.muted, textAlign = TextAlign.Center)
    Spacer(Modifier.height(rd(20f)))
    // This is the only action on the failure screen; it hands control back to the caller's edit
    // handler.
    RefGhostButton(text = "Edit launch", onClick = onEdit, modifier = Modifier.fillMaxWidth())
}

@Composable
internal fun LaunchExecutionFooter(primaryLabel: String, status: String, failed: Boolean, onPrimary: () -> Unit) {
    // The status line sits above a full-width button.
    Column(Modifier.fillMaxWidth().padding(horizontal = rd(24f), vertical = rd(16f)), horizontalAlignment = Alignment.CenterHorizontally) {
        RefText(status, 13f, WalletStyle.muted, textAlign = TextAlign.Center)
        Spacer(Modifier.height(rd(10f)))
        // Only a failed launch has an action; the waiting labels are shown on a disabled button.
        RefPrimaryButton(text = primaryLabel, onClick = onPrimary, modifier = Modifier.fillMaxWidth(), enabled = failed)
    }
}

@Composable
internal fun LaunchFlowFooter(step: LaunchTokenStep, enabled: Boolean, onNext: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = rd(24f), vertical = rd(16f)), horizontalAlignment = Alignment.CenterHorizontally) {
        // The when in launchTokenValidationMessage has no else, so the enum has exactly five
        // entries: the first step reads "Step 1 of 5".
        RefText("Step ${step.ordinal + 1} of ${LaunchTokenStep.entries.size}", 13f, WalletStyle.muted)
        Spacer(Modifier.height(rd(10f)))
        // The DBC step's button reads Create token, and every other step reads Next; both call the
        // same onNext.
        RefPrimaryButton(
            text = if (step == LaunchTokenStep.DBC) "Create token" else "Next",
            onClick = onNext,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    }
}

/** The image step waits for an artwork; every other step is checked when its button is pressed. */
internal fun launchTokenFooterEnabled(step: LaunchTokenStep, draft: LaunchTokenDraft): Boolean =
    step != LaunchTokenStep.IMAGE || draft.imageUri != null

/** The first problem with the fields of [step], or null when they may go on. */
internal fun launchTokenValidationMessage(step: LaunchTokenStep, draft: LaunchTokenDraft): String? = when (step) {
    // Each branch returns only the first failing check, so fixing one problem may reveal the next
    // one.
    LaunchTokenStep.IMAGE -> if (draft.imageUri == null) "Choose an image for your token." else null
    LaunchTokenStep.IDENTITY -> when {
        draft.name.isBlank() -> "Enter a token name."
        // The length is measured on the trimmed name in UTF-16 units, so some emoji count as two.
        draft.name.trim().length > 32 -> "Token names can be up to 32 characters."
        draft.symbol.isBlank() -> "Enter a ticker symbol."
        // The trimmed ticker must be 2 to 10 ASCII letters or digits, so "AB-1" and "X" fail.
        !draft.symbol.trim().matches(Regex("[A-Za-z0-9]{2,10}")) -> "Tickers are 2 to 10 letters or numbers."
        else -> null
    }
    LaunchTokenStep.DESCRIPTION -> when {
        draft.description.isBlank() -> "Add a short description."
        // Unlike the name, the description length is measured untrimmed, so surrounding spaces
        // count.
        draft.description.length > 500 -> "Descriptions can be up to 500 characters."
        else -> null
    }
    LaunchTokenStep.DETAILS ->
        if (draft.websiteUrl.isNotBlank() && !draft.websiteUrl.trim().startsWith("https://")) "Websites start with https://." else null
    LaunchTokenStep.DBC -> when {
        // The supply must parse as a Long: "1,000", "1e6" and "0" all fail.
        draft.totalSupply.toLongOrNull()?.takeIf { it > 0 } == null -> "Enter a whole total supply above zero."
        // Zero is allowed, and 10,000 is the inclusive upper bound.
        draft.feeBps.toIntOrNull()?.takeIf { it in 0..10_000 } == null -> "Fees are 0 to 10,000 basis points."
        // Parsed as BigDecimal, so "0.5" passes while "0.0" and "-1" fail.
        draft.migrationThresholdSol.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } == null -> "Enter a migration threshold above zero."
        // Both ends are inclusive; 0% fails.
        draft.supplyOnMigrationPercent.toIntOrNull()?.takeIf { it in 1..100 } == null -> "Supply on migration is 1 to 100%."
        // The vesting checks run only while vesting is on; hidden values are ignored otherwise.
        draft.vestCreatorTokens && draft.vestedSupplyPercent.toIntOrNull()?.takeIf { it in 1..100 } == null -> "Vested supply is 1 to 100%."
        draft.vestCreatorTokens && draft.vestingDurationMonths.toIntOrNull()?.takeIf { it > 0 } == null -> "Enter the vesting months."
        else -> null
    }
}

/** The whole draft's first problem, in step order: what the last step checks before Create. */
internal fun launchTokenDraftValidationMessage(draft: LaunchTokenDraft): String? =
    LaunchTokenStep.entries.firstNotNullOfOrNull { launchTokenValidationMessage(it, draft) }

@Composable
private fun StepTitle(title: String, detail: String) {
    // Every step title is followed by the same spacing, so the fields below line up across steps.
    RefText(title, 26f, WalletStyle.white, FontWeight.Medium, Modifier.fillMaxWidth())
    Spacer(Modifier.height(rd(6f)))
    RefText(detail, 15f, WalletStyle.muted, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(rd(16f)))
}

@Composable
private fun ValidationText(message: String?) {
    // A null message emits nothing at all, not even the spacer.
    message?.let {
        Spacer(Modifier.height(rd(10f)))
        RefText(it, 14f, WalletStyle.Orange, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun LaunchField(label: String, value: String, singleLine: Boolean = true, onValueChange: (String) -> Unit) {
    RefText(label, 13f, WalletStyle.muted, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(rd(6f)))
    // The label is also set as the field's accessibility description, since there is no visible
    // label inside the field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        textStyle = TextStyle(color = WalletStyle.white, fontSize = rs(16f)),
        cursorBrush = SolidColor(WalletStyle.white),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(rd(16f))).background(WalletStyle.panel)
            .padding(horizontal = rd(16f), vertical = rd(14f)).semantics { contentDescription = label },
    )
    Spacer(Modifier.height(rd(14f)))
}

@Composable
private fun LaunchToggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles and reports the opposite of checked; the displayed value changes only
    // when the caller passes the new state back.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Switch) { onChange(!checked) }.semantics { contentDescription = label }
            .padding(vertical = rd(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RefText(label, 16f, WalletStyle.white, modifier = Modifier.weight(1f))
        // The state is shown as text, with muted colour for Off.
        RefText(if (checked) "On" else "Off", 15f, if (checked) WalletStyle.white else WalletStyle.muted, FontWeight.Medium)
    }
}

/** The draft's artwork from the app's own artwork files, or a plain placeholder shape. */
@Composable
private fun LaunchArtwork(imageUri: String?, size: Float) {
    val context = LocalContext.current
    // Keyed on imageUri, so a new image resets the loaded value to null and the placeholder shows
    // until the effect finishes.
    val loaded = remember(imageUri) { mutableStateOf<SavedArtworkLoad?>(null) }
    LaunchedEffect(imageUri) {
        // A null uri, or a uri with no local artwork file, leaves nothing loaded.
        loaded.value = imageUri?.let { TokenLaunchArtworkStore.localArtworkFile(context, it) }?.let { loadSavedArtwork(it) }
    }
    val modifier = Modifier.size(rd(size)).clip(RoundedCornerShape(rd(size * 0.24f)))
        .semantics { contentDescription = if (imageUri == null) "No token image" else "Token image" }
    // With no bitmap, whether still loading or nothing was found, a plain placeholder shape is
    // drawn instead.
    val bitmap = loaded.value?.bitmap
    if (bitmap != null) {
        Image(bitmap, contentDescription = null, modifier = modifier)
    } else {
        Canvas(modifier.background(WalletStyle.circle)) {}
    }
}
