/*
 * Shows a prediction result in a full-screen dialog: a fixed-ratio card with two glass-style
 * buttons below it, one to share on X and one to save the image. PredictionResultSheet owns the
 * dialog, a dimmed backdrop that dismisses on tap, and an exporting flag that lets only one share
 * or save coroutine run at a time. PredictionResultContent sizes and lays out the card and buttons
 * and passes button taps to the callbacks it receives. A failed export shows a short toast, and
 * the flag is cleared whether the export succeeds, fails or is cancelled.
 */
package com.ixmerio.app.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun PredictionResultSheet(
    result: PredictionResultData,
    onDismiss: () -> Unit,
    onNextRound: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set before each export coroutine starts and reset in its finally block, so repeated taps
    // while an export is running return early instead of starting a second one.
    var exporting by remember { mutableStateOf(false) }

    // With usePlatformDefaultWidth off, the dialog can span the whole screen. With
    // decorFitsSystemWindows off, it draws behind the system bars, so the status and navigation
    // bar padding below keeps the content out from under them.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.90f))
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // This backdrop is declared before the content, so it sits underneath it and only
            // receives taps that land outside the card and buttons; indication = null means the
            // tap shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onDismiss,
                    )
                    .semantics {
                        // Gives accessibility services an explicit dismiss action; returning true
                        // reports that the action was handled.
                        dismiss {
                            onDismiss()
                            true
                        }
                    },
            )

            PredictionResultContent(
                result = result,
                onShare = {
                    if (exporting) return@PredictionResultContent
                    exporting = true
                    scope.launch {
                        try {
                            sharePredictionResultOnX(context, result)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            Toast.makeText(context, "Could not share result", Toast.LENGTH_SHORT).show()
                        } finally {
                            // Runs on success, failure and cancellation alike, so the buttons are
                            // never left locked.
                            exporting = false
                        }
                    }
                },
                onDownload = {
                    if (exporting) return@PredictionResultContent
                    exporting = true
                    scope.launch {
                        try {
                            savePredictionResult(context, result)
                            // Only reached if savePredictionResult returns without throwing.
                            Toast.makeText(context, "Saved to Pictures", Toast.LENGTH_SHORT).show()
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) {
                            Toast.makeText(context, "Could not save result", Toast.LENGTH_SHORT).show()
                        } finally {
                            exporting = false
                        }
                    }
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
fun PredictionResultContent(
    result: PredictionResultData,
    onShare: () -> Unit,
    onDownload: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // The card width is the smallest of three limits: 92% of the available width, the widest
        // card whose height at the card's aspect ratio fits the available height minus rd(116f),
        // and rd(440f). For example, with maxWidth of 400 dp and maxCardHeight of 500 dp, the
        // candidates are 368 dp and about 342.9 dp. The card is then about 342.9 dp wide unless
        // rd(440f) is smaller.
        val maxCardWidth = maxWidth * 0.92f
        val maxCardHeight = maxHeight - rd(116f)
        val cardWidth = minOf(
            maxCardWidth,
            maxCardHeight * 0.6857143f,
            rd(440f),
        )

        Column(
            modifier = Modifier.width(cardWidth),
            verticalArrangement = Arrangement.spacedBy(rd(14f)),
            horizontalAlignment = Alignment.Start,
        ) {
            // The aspect ratio here matches the factor used for cardWidth, so the card's height
            // stays within maxCardHeight. The empty tap detector consumes taps on the card so they
            // do not fall through to the backdrop and dismiss the dialog.
            PredictionResultCard(
                result = result,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.6857143f)
                    .clip(RoundedCornerShape(rd(29f)))
                    .pointerInput(Unit) { detectTapGestures { } }
                    .semantics {
                        // The stake uses stakeUsd when present and otherwise falls back to stake.
                        // The payout clause is added only when payoutUsd is non-null.
                        contentDescription = buildString {
                            append(if (result.won) "Won" else "Lost")
                            append(" ${result.marketSymbol} prediction, ${result.direction.label} position, stake ")
                            append(result.stakeUsd?.let { predictionMoney(it.toDouble()) } ?: predictionMoney(result.stake.toDouble()))
                            result.payoutUsd?.let { append(", payout ${predictionMoney(it)}") }
                        }
                    },
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(rd(12f)),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row width evenly between the two buttons, after the
                // rd(12f) gap.
                ResultGlassAction("X", "Share on X", onShare, Modifier.weight(1f))
                ResultGlassAction("↓", "Download", onDownload, Modifier.weight(1f))
            }
        }
    }
}

/**
 * Built once at file level and shared by both buttons. It runs from a brighter top to a fainter
 * bottom.
 */
private val ResultGlassFill = Brush.verticalGradient(
    0f to Color.White.copy(alpha = 0.20f),
    0.45f to Color.White.copy(alpha = 0.10f),
    1f to Color.White.copy(alpha = 0.055f),
)

private val ResultGlassEdge = Brush.verticalGradient(
    0f to Color.White.copy(alpha = 0.48f),
    1f to Color.White.copy(alpha = 0.12f),
)

@Composable
private fun ResultGlassAction(
    glyph: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clip and border, so the outline follows the rounded corners
    // exactly.
    val shape = RoundedCornerShape(rd(21f))
    // Clip comes before clickable, so the ripple stays inside the rounded shape. Padding comes
    // after clickable, so the whole rd(76f) height responds to taps.
    Column(
        modifier = modifier
            .height(rd(76f))
            .clip(shape)
            .background(ResultGlassFill)
            .border(rd(1f), ResultGlassEdge, shape)
            .clickable(onClick = onClick)
            .padding(top = rd(8f), bottom = rd(9f)),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RefText(glyph, 22f, Color.White, FontWeight.Medium)
        RefText(label, 14f, Color.White, FontWeight.Medium)
    }
}
