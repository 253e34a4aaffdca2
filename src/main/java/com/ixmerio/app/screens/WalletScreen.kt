package com.ixmerio.app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.unit.sp
import com.ixmerio.app.auth.UserWallet
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import com.ixmerio.app.wallet.PreparedTransfer
import com.ixmerio.app.wallet.QrCodeMatrix
import com.ixmerio.app.wallet.TransferDraft
import com.ixmerio.app.wallet.TransferStatus
import com.ixmerio.app.wallet.TransferStatusObservation
import com.ixmerio.app.wallet.WalletAssetId
import com.ixmerio.app.wallet.WalletNetwork
import com.ixmerio.app.wallet.WalletNetworkId
import com.ixmerio.app.wallet.WalletSubmission
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val SOLANA_MAINNET = WalletNetwork(WalletNetworkId.SOLANA_MAINNET, "Solana", "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp")

/**
 * The wallet's receive page (the address, its QR code and copy) and send page (entry, review,
 * submitted with its status, or an unknown outcome).
 */
@Composable
internal fun WalletScreen(
    page: WalletPage,
    userId: String?,
    wallet: UserWallet?,
    onBack: () -> Unit,
    onHistory: () -> Unit,
    onPrepare: suspend (TransferDraft) -> PreparedTransfer,
    onSubmit: suspend (PreparedTransfer) -> WalletSubmission,
    onCheckStatus: suspend (PreparedTransfer, WalletSubmission?) -> TransferStatusObservation,
) {
    Column(
        Modifier.fillMaxSize().background(WalletStyle.background).verticalScroll(rememberScrollState())
            .padding(horizontal = rd(26f), vertical = rd(16f)),
        verticalArrangement = Arrangement.spacedBy(rd(16f)),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.size(rd(44f)).clip(CircleShape).background(WalletStyle.panel)
                    .clickable(role = Role.Button, onClick = onBack).semantics { contentDescription = "Back" },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) { RefIcon("back", 20f, WalletStyle.white) }
            RefText(if (page == WalletPage.SEND) "Send" else "Receive", 28f, WalletStyle.white, FontWeight.Light, Modifier.padding(start = rd(16f)))
        }
        when {
            wallet == null || userId == null -> RefText("Sign in to use your wallet.", 16f, WalletStyle.muted)
            page == WalletPage.SEND -> SendPage(userId, wallet, onBack, onHistory, onPrepare, onSubmit, onCheckStatus)
            else -> ReceivePage(wallet.address)
        }
    }
}

@Composable
private fun ReceivePage(address: String) {
    val context = LocalContext.current
    val matrix = remember(address) { QrCodeMatrix.encode(address) }
    RefText("Your Solana address", 15f, WalletStyle.muted)
    RefText(address, 17f, WalletStyle.white, FontWeight.Medium)
    Canvas(
        Modifier.fillMaxWidth().height(rd(280f)).clip(RoundedCornerShape(rd(20f))).background(Color.White)
            .semantics { contentDescription = "QR code of your Solana address" },
    ) {
        val side = minOf(size.width, size.height) * 0.86f
        val cell = side / matrix.size
        val origin = Offset((size.width - side) / 2, (size.height - side) / 2)
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (matrix[x, y]) drawRect(Color.Black, origin + Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
    WalletButton("Copy address") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Solana wallet address", address))
    }
    RefText("Send only SOL or USDC on Solana to this address.", 13f, WalletStyle.muted)
}

@Composable
private fun SendPage(
    userId: String,
    wallet: UserWallet,
    onBack: () -> Unit,
    onHistory: () -> Unit,
    onPrepare: suspend (TransferDraft) -> PreparedTransfer,
    onSubmit: suspend (PreparedTransfer) -> WalletSubmission,
    onCheckStatus: suspend (PreparedTransfer, WalletSubmission?) -> TransferStatusObservation,
) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val networkId = remember { mutableStateOf(WalletNetworkId.SOLANA_MAINNET) }
    val assetId = remember { mutableStateOf(WalletAssetId.SOLANA_SOL) }
    val recipient = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val stage = remember { mutableStateOf<SendStage>(SendStage.Entry) }
    val working = remember { mutableStateOf(false) }
    when (val current = stage.value) {
        SendStage.Entry -> {
            RefText("Network: ${sendEntryNetworkLabel(SOLANA_MAINNET)}", 15f, WalletStyle.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(rd(10f))) {
                WalletAssetId.entries.forEach { asset ->
                    val label = if (asset == WalletAssetId.SOLANA_SOL) "SOL" else "USDC"
                    RefText(
                        label, 15f, if (assetId.value == asset) WalletStyle.ink else WalletStyle.white, FontWeight.Medium,
                        Modifier.clip(CircleShape).background(if (assetId.value == asset) WalletStyle.cream else WalletStyle.panel)
                            .clickable(role = Role.Button) { assetId.value = asset }.padding(horizontal = rd(18f), vertical = rd(10f)),
                    )
                }
            }
            WalletField("Recipient address", recipient)
            WalletField("Amount", amount)
            error.value?.let { RefText(it, 14f, Color(0xFFE65359)) }
            WalletButton(if (working.value) "Preparing…" else "Review") {
                if (working.value) return@WalletButton
                working.value = true
                scope.launch {
                    prepareTransfer(userId, wallet, onPrepare, error, networkId, assetId, recipient, amount, stage, working)
                }
            }
        }
        is SendStage.Review -> {
            val review = current.prepared.review
            RefText("Review transfer", 20f, WalletStyle.white, FontWeight.Medium)
            RefText("${review.amount.toPlainString()} ${review.assetSymbol}", 34f, WalletStyle.white, FontWeight.Light)
            RefText("To ${review.recipientAddress}", 14f, WalletStyle.muted)
            RefText("Network fee ${review.networkFee.toPlainString()} ${review.feeSymbol}", 14f, WalletStyle.muted)
            error.value?.let { RefText(it, 14f, Color(0xFFE65359)) }
            WalletButton(if (working.value) "Sending…" else "Confirm and send") {
                if (working.value) return@WalletButton
                working.value = true
                scope.launch { submitTransfer(current, onSubmit, error, stage, working) }
            }
            WalletButton("Edit") { if (!working.value) stage.value = SendStage.Entry }
        }
        is SendStage.Submitted -> {
            val status = remember(current) { mutableStateOf<TransferStatus?>(null) }
            LaunchedEffect(current) {
                // Asks every 2 s until the backend reports a final status; a failed lookup is
                // asked again.
                while (status.value == null || status.value == TransferStatus.PENDING) {
                    try {
                        status.value = onCheckStatus(current.prepared, current.submission).status
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (_: Exception) {
                    }
                    if (status.value != TransferStatus.CONFIRMED && status.value != TransferStatus.FAILED) delay(2_000L)
                }
            }
            RefText(
                when (status.value) {
                    TransferStatus.CONFIRMED -> "Transfer confirmed"
                    TransferStatus.FAILED -> "Transfer failed"
                    else -> "Transfer submitted"
                },
                22f, WalletStyle.white, FontWeight.Medium,
            )
            RefText("${current.prepared.review.amount.toPlainString()} ${current.prepared.review.assetSymbol} to ${current.prepared.review.recipientAddress}", 14f, WalletStyle.muted)
            RefText("Transaction ${current.submission.transactionId}", 12f, WalletStyle.muted)
            WalletButton("View history", onHistory)
            WalletButton("Done", onBack)
        }
        is SendStage.Ambiguous -> {
            RefText(current.message, 16f, WalletStyle.white)
            WalletButton("View history", onHistory)
        }
    }
}

@Composable
private fun WalletField(label: String, value: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(rd(6f))) {
        RefText(label, 13f, WalletStyle.muted)
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            singleLine = true,
            textStyle = TextStyle(color = WalletStyle.white, fontSize = 16.sp),
            cursorBrush = SolidColor(WalletStyle.white),
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(rd(14f))).background(WalletStyle.panel)
                .padding(rd(14f)).semantics { contentDescription = label },
        )
    }
}

@Composable
private fun WalletButton(label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(rd(54f)).clip(CircleShape).background(WalletStyle.cream)
            .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { RefText(label, 16f, WalletStyle.ink, FontWeight.Medium) }
    Spacer(Modifier.height(rd(2f)))
}
