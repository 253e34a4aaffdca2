package com.ixmerio.app.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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

/**
 * Renders the balance flow from the shared MutableState holders. viewState picks HOME, AMOUNT,
 * PROCESSING or SUCCESS, and the pages write back to it to move between them.
 */
private class PredictionBalanceScreenContent(
    private val matchingStatus: PredictionBalanceTransferStatus?,
    private val viewState: MutableState<BalanceView>,
    private val onBack: () -> Unit,
    private val directionState: MutableState<PredictionBalanceTransferDirection>,
    private val predictionBalanceUsd: BigDecimal,
    private val performanceUsd: BigDecimal,
    private val performancePercent: BigDecimal,
    private val transferStatus: PredictionBalanceTransferStatus,
    private val onRefresh: () -> Unit,
    private val history: List<PredictionBalanceHistoryItem>,
    private val amountTextState: MutableState<String>,
    private val submittedRequestIdState: MutableState<String?>,
    private val submissionErrorState: MutableState<String?>,
    private val sourceUsdcAvailable: BigDecimal,
    private val onSubmitTransfer: (PredictionBalanceTransferDirection, BigDecimal, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Short screens get the compact amount layout
        val compactAmountLayout = scope.maxHeight < rd(670f)
        // Both scroll states are remembered above the view checks, so scroll positions survive the
        // Crossfade and the SUCCESS screen, which drops the column.
        val homeScrollState = rememberScrollState()
        val amountScrollState = rememberScrollState()
        // PROCESSING keeps the column drawn under the overlay. SUCCESS replaces the whole screen.
        if (viewState.value != BalanceView.SUCCESS) {
            // The 9-unit blur during PROCESSING dims the form behind the overlay drawn below.
            // Other views use a zero blur.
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
                    // With equal weights on both sides, the title stays centred between the two
                    // 42-unit boxes.
                    Spacer(Modifier.weight(1f))
                    val headerTitle = when (viewState.value) {
                        BalanceView.HOME -> "Prediction balance"
                        BalanceView.AMOUNT -> {
                            if (directionState.value == PredictionBalanceTransferDirection.ADD) "Add money" else "Withdraw"
                        }

                        BalanceView.PROCESSING -> {
                            if (directionState.value == PredictionBalanceTransferDirection.ADD) "Add money" else "Withdraw"
                        }

                        BalanceView.SUCCESS -> "Transfer complete"
                    }
                    RefText(headerTitle, 16f, Color.White, FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    // This box is always 42 units wide, matching the back button, so the title
                    // does not shift when the logo is hidden outside HOME.
                    Box(Modifier.size(rd(42f)), contentAlignment = Alignment.Center) {
                        if (viewState.value == BalanceView.HOME) {
                            BrandLogo(Modifier.size(rd(25f)))
                        }
                    }
                }
                // The key is a Boolean, so AMOUNT and PROCESSING both show the amount page. Only
                // HOME and amount switches animate.
                Crossfade(
                    targetState = viewState.value == BalanceView.HOME,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    animationSpec = tween(durationMillis = 180),
                    label = "balance-page"
                ) { home ->
                    PredictionBalanceScreenPage(
                        isHome = home,
                        homeScrollState = homeScrollState,
                        compactAmountLayout = compactAmountLayout,
                        amountScrollState = amountScrollState,
                        predictionUsd = predictionBalanceUsd,
                        performanceUsd = performanceUsd,
                        performancePercent = performancePercent,
                        transferStatus = transferStatus,
                        onRefresh = onRefresh,
                        history = history,
                        directionState = directionState,
                        amountTextState = amountTextState,
                        submittedRequestIdState = submittedRequestIdState,
                        submissionErrorState = submissionErrorState,
                        viewState = viewState,
                        sourceUsdcAvailable = sourceUsdcAvailable,
                        onSubmitTransfer = onSubmitTransfer
                    )
                }
            }
        }
        if (viewState.value == BalanceView.PROCESSING) {
            val transferDirection = directionState.value
            // Failure shows when the matching status reports FAILED or a local submission error
            // exists. A null matchingStatus adds no failure, so the overlay stays in its
            // processing state until one of these arrives.
            val shouldShowFailure =
                matchingStatus?.phase == PredictionBalanceTransferPhase.FAILED ||
                    submissionErrorState.value != null
            // Drawn after the column, so it sits on top of the blurred form.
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
        if (viewState.value == BalanceView.SUCCESS) {
            PredictionTransferSuccess(directionState.value)
        }
    }
}
