/*
 * Draws the prediction balance screen and runs its add and withdraw flow. PredictionBalanceScreen
 * owns five pieces of remembered state: the view, the direction, the amount text, the submitted
 * request id and the submission error. It hands these holders to PredictionBalanceScreenContent
 * and to PredictionBalanceScreenPage, and both write to them directly. The content draws the
 * header, crossfades between the home page and the amount page, and puts the processing overlay or
 * the success page on top. Continue stores a fresh request id, switches to PROCESSING and calls
 * onSubmitTransfer. Two effects in PredictionBalanceScreen then advance the view once a status
 * with that same request id reports CONFIRMED.
 */
package com.ixmerio.app.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import com.ixmerio.app.R
import java.math.RoundingMode
import java.util.UUID
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * Draws one frame of the screen from the state holders passed in, so its writes reach the effects
 * in PredictionBalanceScreen and the page. matchingStatus is transferStatus filtered to the
 * submitted request and decides failure. transferStatus stays unfiltered for the home page's
 * processing check.
 */
private class PredictionBalanceScreenContent(
    private val matchingStatus: PredictionBalanceTransferStatus?,
    private val viewState: MutableState<BalanceView>,
    private val onBack: () -> Unit,
    private val directionState: MutableState<PredictionBalanceTransferDirection>,
    private val predictionBalanceUsd: BigDecimal,
    private val performanceUsd: BigDecimal,
    private val performancePercent: BigDecimal?,
    private val transferStatus: PredictionBalanceTransferStatus?,
    private val onRefresh: () -> Unit,
    private val history: List<PredictionBalanceHistoryItem>,
    private val amountTextState: MutableState<String>,
    private val submittedRequestIdState: MutableState<String?>,
    private val submissionErrorState: MutableState<String?>,
    private val sourceUsdcAvailable: BigDecimal,
    private val onSubmitTransfer: (PredictionBalanceTransferDirection, BigDecimal, String) -> Unit
) {
    /**
     * The scroll states are remembered here, outside the Crossfade content, so a page keeps its
     * scroll position after the crossfade drops it and later brings it back.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Short screens get the compact amount layout
        val compactAmountLayout = scope.maxHeight < rd(670f)
        val homeScrollState = rememberScrollState()
        val amountScrollState = rememberScrollState()
        // The column is composed for HOME, AMOUNT and PROCESSING. Under PROCESSING it stays
        // beneath the overlay and is blurred. SUCCESS replaces it entirely.
        if (viewState.value != BalanceView.SUCCESS) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .blur(if (viewState.value == BalanceView.PROCESSING) rd(9f) else rd(0f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(rd(68f))
                        .padding(horizontal = rd(22f)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Box(
                        Modifier
                            .size(rd(42f))
                            .background(Color(4279703319L), CircleShape)
                            .clickable(
                                role = Role.Button,
                                onClick = predictionBalanceBackAction(onBack, viewState)
                            )
                            .semantics {
                                contentDescription = "Back"
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        RefIcon("back", 22f, Color.White)
                    }
                    Spacer(Modifier.weight(1f))
                    val headerTitle = when (viewState.value) {
                        BalanceView.HOME -> "Prediction balance"
                        BalanceView.AMOUNT -> {
                            if (directionState.value == PredictionBalanceTransferDirection.ADD) "Add money" else "Withdraw"
                        }

                        // PROCESSING keeps the direction's title, so the blurred header still
                        // matches the amount page that started the transfer.
                        BalanceView.PROCESSING -> {
                            if (directionState.value == PredictionBalanceTransferDirection.ADD) "Add money" else "Withdraw"
                        }

                        BalanceView.SUCCESS -> "Transfer complete"
                    }
                    RefText(headerTitle, 16f, Color.White, FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // This slot has the same size as the back button on every view, so the title
                    // stays centred between the two weighted spacers. Only HOME puts the logo in
                    // it.
                    Box(Modifier.size(rd(42f)), contentAlignment = Alignment.Center) {
                        if (viewState.value == BalanceView.HOME) {
                            BrandLogo(Modifier.size(rd(25f)))
                        }
                    }
                }
                // The target is a Boolean, so AMOUNT and PROCESSING both map to false. Moving
                // between them does not animate; only HOME against any other view crossfades, over
                // 180 ms.
                Crossfade(
                    targetState = viewState.value == BalanceView.HOME,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    animationSpec = tween(durationMillis = 180),
                    label = "balance-page"
                ) { home ->
                    PredictionBalanceScreenPage(
                        homeScrollState = homeScrollState,
                        compactAmount = compactAmountLayout,
                        amountScrollState = amountScrollState,
                        predictionBalanceUsd = predictionBalanceUsd,
                        performanceUsd = performanceUsd,
                        performancePercent = performancePercent,
                        transferStatus = transferStatus,
                        onRefresh = onRefresh,
                        history = history,
                        direction = directionState,
                        amountText = amountTextState,
                        submittedRequestId = submittedRequestIdState,
                        submissionError = submissionErrorState,
                        view = viewState,
                        sourceUsdcAvailable = sourceUsdcAvailable,
                        onSubmitTransfer = onSubmitTransfer
                    )(home)
                }
            }
        }
        // The overlay is composed after the column, so it is drawn on top. Try again clears the
        // error and returns to the amount page without resetting amountText, so the entered amount
        // is still there.
        if (viewState.value == BalanceView.PROCESSING) {
            val transferDirection = directionState.value
            // A FAILED status from another request cannot show failure here, because
            // matchingStatus is null unless its requestId equals the submitted one. An error set
            // by a throwing submit also counts as failure.
            val shouldShowFailure =
                matchingStatus?.phase == PredictionBalanceTransferPhase.FAILED ||
                    submissionErrorState.value != null
            PredictionTransferProcessingOverlay(
                direction = transferDirection,
                failed = shouldShowFailure,
                onTryAgain = {
                    submissionErrorState.value = null
                    viewState.value = BalanceView.AMOUNT
                },
                onBackHome = {
                    viewState.value = BalanceView.HOME
                }
            )
        }
        // The success page is drawn on its own. The delayed effect in PredictionBalanceScreen
        // later returns the view to HOME.
        if (viewState.value == BalanceView.SUCCESS) {
            PredictionTransferSuccess(directionState.value)
        }
    }
}

/**
 * Draws the home page when showHome is true: balance, performance, Add and Withdraw buttons, and
 * history. Otherwise it draws amount entry with a keypad and Continue. Its buttons and keys write
 * to direction, amountText, submittedRequestId, submissionError and view.
 */
private class PredictionBalanceScreenPage(
    private val homeScrollState: ScrollState,
    private val compactAmount: Boolean,
    private val amountScrollState: ScrollState,
    private val predictionBalanceUsd: BigDecimal,
    private val performanceUsd: BigDecimal,
    private val performancePercent: BigDecimal?,
    private val transferStatus: PredictionBalanceTransferStatus?,
    private val onRefresh: () -> Unit,
    private val history: List<PredictionBalanceHistoryItem>,
    private val direction: MutableState<PredictionBalanceTransferDirection>,
    private val amountText: MutableState<String>,
    private val submittedRequestId: MutableState<String?>,
    private val submissionError: MutableState<String?>,
    private val view: MutableState<BalanceView>,
    private val sourceUsdcAvailable: BigDecimal,
    private val onSubmitTransfer: (PredictionBalanceTransferDirection, BigDecimal, String) -> Unit,
) {
    @Composable
    operator fun invoke(showHome: Boolean) {
        if (showHome) {
            Column(
                Modifier.fillMaxSize().verticalScroll(homeScrollState).padding(horizontal = rd(22f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
            Spacer(Modifier.height(rd(60f)))
            RefText(balanceDollars(predictionBalanceUsd), balanceAmountSize(predictionBalanceUsd), Color.White, FontWeight.Medium)
            Spacer(Modifier.height(rd(10f)))
            // The colour follows the sign of the performance: negative is red, zero is muted,
            // positive is green.
            val performanceColor = when (performanceUsd.signum()) {
                -1 -> balanceRed
                0 -> balanceMuted
                else -> balanceGreen
            }
            // The text prints the magnitude with abs() and adds its own sign, using a typographic
            // minus. For example, -12.5 prints as "−" followed by balanceDollars(12.5). The
            // percentage gets a "+" only when positive and is rounded HALF_UP to two places; 3.456
            // gives " (+3.46%)". With a null percentage and non-zero performance, no suffix is
            // added.
            val performanceSign = when {
                performanceUsd.signum() > 0 -> "+"
                performanceUsd.signum() < 0 -> "−"
                else -> ""
            }
            // Without a known percentage, a flat performance still shows 0%.
            RefText(
                "$performanceSign${balanceDollars(performanceUsd.abs())}" +
                    ((performancePercent ?: BigDecimal.ZERO.takeIf { performanceUsd.signum() == 0 })
                        ?.let { " (${if (it.signum() > 0) "+" else ""}${it.setScale(2, RoundingMode.HALF_UP).toPlainString()}%)" }.orEmpty()),
                22f,
                performanceColor,
                FontWeight.Medium,
            )
            Spacer(Modifier.height(rd(29f)))
            // This reads the unfiltered transferStatus, so a transfer of any request in SUBMITTING
            // or CONFIRMING counts. A null status has a null phase, which is not in the set. While
            // this is true, both buttons are disabled and the refresh row appears.
            val processing = transferStatus?.phase in setOf(
                PredictionBalanceTransferPhase.SUBMITTING,
                PredictionBalanceTransferPhase.CONFIRMING,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rd(12f)),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Each button resets the amount to "0" and clears the request id and error
                    // before opening amount entry. matchingStatus is then null until the next
                    // Continue. The two buttons differ only in the direction they set.
                    BalanceCreamButton("Add", "addCircle", !processing) {
                        direction.value = PredictionBalanceTransferDirection.ADD
                        amountText.value = "0"
                        submittedRequestId.value = null
                        submissionError.value = null
                        view.value = BalanceView.AMOUNT
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    BalanceCreamButton("Withdraw", "arrowUpRight", !processing) {
                        direction.value = PredictionBalanceTransferDirection.WITHDRAW
                        amountText.value = "0"
                        submittedRequestId.value = null
                        submissionError.value = null
                        view.value = BalanceView.AMOUNT
                    }
                }
            }
            // The refresh button only appears while a transfer is submitting or confirming.
            if (processing) {
                Spacer(Modifier.height(rd(14f)))
                RefText("Transfer processing", 12f, balanceMuted)
                Spacer(Modifier.height(rd(8f)))
                BalanceOutlineButton("Refresh transfer", onRefresh)
            }
            Spacer(Modifier.height(rd(66f)))
            RefText("Prediction history", 18f, Color.White, FontWeight.SemiBold)
            Spacer(Modifier.height(rd(12f)))
            // Every history row is composed inside the scrolling column, and an empty list shows a
            // fixed-height placeholder instead.
            if (history.isEmpty()) {
                Box(Modifier.fillMaxWidth().height(rd(86f)), contentAlignment = Alignment.CenterStart) {
                    RefText("No prediction transactions yet", 13f, balanceMuted)
                }
            } else history.forEach { PredictionBalanceHistoryRow(it) }
            Spacer(Modifier.height(rd(26f)))
            }
        } else {
            // Amount-entry page; only the compact layout scrolls.
            Column(
                Modifier.fillMaxSize()
                    .then(if (compactAmount) Modifier.verticalScroll(amountScrollState) else Modifier)
                    .padding(horizontal = rd(22f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
            // The limit depends on the direction: adding draws on sourceUsdcAvailable, and
            // withdrawing draws on the prediction balance.
            val availableUsd = when (direction.value) {
                PredictionBalanceTransferDirection.ADD -> sourceUsdcAvailable
                else -> predictionBalanceUsd
            }
            // Text that does not parse, or parses to zero or less, gives null. "." gives null and
            // "0." parses to 0, so both disable Continue. The check uses compareTo, so with 50
            // available, "50.00" is allowed while "50.01" sets exceedsAvailable.
            val enteredAmount = amountText.value.toBigDecimalOrNull()
                ?.takeIf { it.signum() > 0 }
            val exceedsAvailable = enteredAmount?.let { it > availableUsd } == true
            val canContinue = enteredAmount != null && !exceedsAvailable
            // Weighted spacers share the column's leftover height, which centres the amount block
            // between header and keypad. The compact layout scrolls and has no leftover height to
            // share, so it uses fixed gaps.
            if (compactAmount) Spacer(Modifier.height(rd(18f)))
            else Spacer(Modifier.weight(1f))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The font drops from 78 to 54 once the text passes nine characters. "1234567890",
                // with ten, is shown smaller.
                RefText(
                    amountText.value,
                    if (amountText.value.length > 9) 54f else 78f,
                    Color.White,
                    FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(rd(15f)))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Box(
                    Modifier.clip(RoundedCornerShape(rd(7f)))
                        .background(Color(0xFF151515))
                        .padding(horizontal = rd(12f), vertical = rd(5f)),
                    contentAlignment = Alignment.TopStart,
                ) { RefText("USDC", 13f, Color.White, FontWeight.SemiBold) }
            }
            Spacer(Modifier.height(if (compactAmount) rd(15f) else rd(30f)))
            // The whole source card is a button that calls onRefresh.
            Row(
                Modifier.fillMaxWidth().height(rd(74f)).clip(RoundedCornerShape(rd(17f)))
                    .background(Color(0xFF111111))
                    .clickable(role = Role.Button, onClick = onRefresh)
                    .semantics { contentDescription = "Refresh balance" }
                    .padding(horizontal = rd(16f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(rd(39f))
                        .background(Color(0xFF242424), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painterResource(R.drawable.token_usdc_official),
                        null,
                        Modifier.size(rd(27f)),
                    )
                }
                Spacer(Modifier.size(rd(13f)))
                Column {
                    RefText("Practice USDC · Solana", 15f, Color.White, FontWeight.SemiBold)
                    // This shows the limit for the current direction, so the withdraw page shows
                    // the prediction balance rather than the source USDC.
                    RefText("${balanceDollars(availableUsd)} Available", 12f, balanceMuted)
                }
            }
            // Only an over-limit amount gets a message. A zero or unparsable amount just leaves
            // Continue disabled.
            if (exceedsAvailable) {
                Spacer(Modifier.height(rd(8f)))
                RefText("Amount exceeds your balance", 12f, balanceRed)
            }
            if (compactAmount) Spacer(Modifier.height(rd(12f)))
            else Spacer(Modifier.weight(1f))
            // Each key replaces the text with whatever nextBalanceAmount returns for the current
            // text and that key, so all input rules, "." and "⌫" included, are decided there.
            listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf(".", "0", "⌫"),
            ).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(rd(10f)),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { key ->
                        Box(
                            Modifier.weight(1f)
                                .height(if (compactAmount) rd(51f) else rd(62f))
                                .clickable(role = Role.Button) {
                                    amountText.value = nextBalanceAmount(amountText.value, key)
                                }
                                .semantics {
                                    // The delete key gets its own spoken label; every other key is
                                    // announced as "Enter" followed by its text.
                                    contentDescription = if (key == "⌫") "Delete digit" else "Enter $key"
                                },
                            contentAlignment = Alignment.Center,
                        ) { RefText(key, 27f, Color.White) }
                    }
                }
            }
            Spacer(Modifier.height(rd(8f)))
            // The order matters. The request id is stored and the error cleared before the view
            // changes and before submitting, so a status for this id can already match and the
            // overlay starts out not failed. requireNotNull relies on the button being enabled
            // only when canContinue, and canContinue implies a non-null enteredAmount. If
            // onSubmitTransfer throws here, the error is set and the overlay switches to failure.
            BalanceCreamButton("Continue", null, canContinue) {
                val requestedUsd = requireNotNull(enteredAmount)
                val requestId = UUID.randomUUID().toString()
                submittedRequestId.value = requestId
                submissionError.value = null
                view.value = BalanceView.PROCESSING
                try {
                    onSubmitTransfer(direction.value, requestedUsd, requestId)
                } catch (e: Exception) {
                    submissionError.value = "Transfer could not start"
                }
            }
            Spacer(Modifier.height(rd(8f)))
            }
        }
    }
}

/**
 * Buttons move the view from HOME to AMOUNT to PROCESSING. Only the effects in
 * PredictionBalanceScreen move PROCESSING to SUCCESS and SUCCESS back to HOME.
 */
private enum class BalanceView { HOME, AMOUNT, PROCESSING, SUCCESS }

/**
 * Back from the amount, processing or success page returns to the balance home; back from the home
 * leaves the screen.
 */
private fun predictionBalanceBackAction(onBack: () -> Unit, view: MutableState<BalanceView>): () -> Unit = {
    if (view.value == BalanceView.HOME) onBack() else view.value = BalanceView.HOME
}

/**
 * The prediction balance: the practice USDC balance, its performance and history, and the add and
 * withdraw flow. A transfer shows as processing until transferStatus reports it for the submitted
 * request; once confirmed, the success page shows briefly before the balance home returns.
 */
@Composable
internal fun PredictionBalanceScreen(
    onBack: () -> Unit,
    ledger: PredictionWalletLedger,
    transferStatus: PredictionBalanceTransferStatus?,
    sourceUsdcAvailable: BigDecimal,
    onRefresh: () -> Unit,
    onSubmitTransfer: (PredictionBalanceTransferDirection, BigDecimal, String) -> Unit,
) {
    // These holders are the single state of the screen. Content, page and effects all receive the
    // same MutableState objects and read or write them.
    val view = remember { mutableStateOf(BalanceView.HOME) }
    val direction = remember { mutableStateOf(PredictionBalanceTransferDirection.ADD) }
    val amountText = remember { mutableStateOf("0") }
    val submittedRequestId = remember { mutableStateOf<String?>(null) }
    val submissionError = remember { mutableStateOf<String?>(null) }
    // This stays null until a request has been submitted and the reported status carries the same
    // requestId. A status left over from an earlier request id is ignored.
    val matchingStatus = transferStatus?.takeIf { it.requestId == submittedRequestId.value }
    // The effect restarts whenever matchingStatus changes. It also checks for PROCESSING, so a
    // confirmation that arrives after the user went back home does not jump to the success page.
    LaunchedEffect(matchingStatus) {
        if (view.value == BalanceView.PROCESSING && matchingStatus?.phase == PredictionBalanceTransferPhase.CONFIRMED) {
            view.value = BalanceView.SUCCESS
        }
    }
    // Keyed on the view. If the view leaves SUCCESS before the 1.5 s delay ends, the key change
    // cancels the coroutine, and the delayed switch to HOME never runs.
    LaunchedEffect(view.value) {
        if (view.value == BalanceView.SUCCESS) {
            delay(1_500)
            view.value = BalanceView.HOME
        }
    }
    // The constraints scope is passed into the content, where its maxHeight selects the compact
    // amount layout. The balance, performance, percentage and history are read from the ledger
    // anew on each recomposition.
    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
        PredictionBalanceScreenContent(
            matchingStatus = matchingStatus,
            viewState = view,
            onBack = onBack,
            directionState = direction,
            predictionBalanceUsd = ledger.availableQuoteUsd,
            performanceUsd = ledger.lifetimeRealizedPnlUsd,
            performancePercent = ledger.lifetimePnlPercent(),
            transferStatus = transferStatus,
            onRefresh = onRefresh,
            history = ledger.balanceHistoryItems(),
            amountTextState = amountText,
            submittedRequestIdState = submittedRequestId,
            submissionErrorState = submissionError,
            sourceUsdcAvailable = sourceUsdcAvailable,
            onSubmitTransfer = onSubmitTransfer,
        )(this)
    }
}
