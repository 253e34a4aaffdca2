package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

private fun predictionControlsLambda158(amountMenuOpen: MutableState<Boolean>, open: Boolean) {
    amountMenuOpen.value = open
}

@Composable
private fun PredictionAmountMenu(
    amount: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val density = LocalDensity.current
    val gapPx = density.run { rd(6f).roundToPx() }

    // Places the popup above the anchor, right-aligned to it, kept inside the window.
    val anchorPositionProvider = remember(gapPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                val x = (anchorBounds.right - popupContentSize.width)
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                // Puts the popup's bottom edge gapPx above the anchor's top. When there is too
                // little room above, y clamps to 0 and the popup overlaps the anchor instead of
                // leaving the window.
                val y = (anchorBounds.top - popupContentSize.height - gapPx)
                    .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                return IntOffset(x, y)
            }
        }
    }

    // The popup must be focusable for back-press and outside-click dismissal to reach onDismiss.
    Popup(
        popupPositionProvider = anchorPositionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        val menuShape = RoundedCornerShape(rd(20f))

        Column(
            modifier = Modifier
                .width(rd(116f))
                .clip(menuShape)
                .background(Color(0xFF222222))
                .border(rd(1f), Color.White.copy(alpha = 0.08f), menuShape)
                .padding(rd(6f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // If amount matches none of these, no row shows as selected.
            val options = listOf(5, 20, 50, 100)

            options.forEach { value ->
                val selected = amount == value

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(rd(50f))
                        .clip(RoundedCornerShape(rd(14f)))
                        .background(
                            if (selected) Color(0xFF343B2D) else Color.Transparent
                        )
                        .semantics {
                            // Together with Role.RadioButton, this lets accessibility services
                            // report which stake is chosen.
                            this.selected = selected

                            // The first $ is literal, so 20 reads as "$20".
                            contentDescription =
                                "Stake value $$value"
                        }
                        .clickable(
                            role = Role.RadioButton
                        ) {
                            // Selecting does not close the menu here; closing is left to the
                            // caller or onDismiss.
                            onSelect(value)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    if (selected) {
                        // The dot sits at the start edge while the label stays centered.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(
                                    start = rd(14f)
                                )
                                .size(rd(8f))
                                .background(
                                    PredictionPalette.lime,
                                    CircleShape
                                )
                        )
                    }

                    RefText(
                        "$$value",
                        size = 18f,
                        color = if (selected) {
                            PredictionPalette.lime
                        } else {
                            PredictionPalette.white
                        },
                        weight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
