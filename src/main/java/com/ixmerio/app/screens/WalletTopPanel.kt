/*
 * Draws the top of the wallet's main screens: a header row with logo, search pill, bell with alert
 * dot and account avatar, and an analytics block with a two-line title and a row of filter chips.
 * Every dimension given to a modifier goes through rd, so the parts scale together. Glyphs are
 * drawn on a Canvas as fractions of its width and height, so they scale with their box. Only the
 * search pill and avatar report taps to the caller, via onSearch and onAccount. The bell, sliders
 * button and chips clear their semantics and have no click handler.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

import com.ixmerio.app.ui.BrandLogo
import com.ixmerio.app.ui.ProfileAvatar
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

/**
 * Fill of the small dot on the bell; private to this file.
 */
private val AnalyticsAlert = Color(0xFFE65359)

/**
 * onSearch defaults to an empty lambda, so a caller that omits it gets a pill that still shows a
 * tap ripple but does nothing; avatarVariant is passed unchanged to ProfileAvatar.
 */
@Composable
fun SharedMainHeader(
    avatarVariant: Int,
    onAccount: () -> Unit,
    onSearch: () -> Unit = {},
) {
    Column(Modifier.fillMaxWidth().background(WalletStyle.background)) {
        // The search pill has weight 1f, so it takes the width left after the fixed parts: 36 + 12
        // + 10 + 52 + 4 + 52 = 166, plus 44 of padding, gives 210 before rd.
        Row(
            Modifier
                .fillMaxWidth()
                .height(rd(56f))
                .padding(start = rd(32f), end = rd(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandLogo(Modifier.size(rd(36f)))
            Spacer(Modifier.width(rd(12f)))
            // clip comes before background and clickable so both the fill and the ripple stay
            // inside the rounded corners; padding comes last so the tap area includes it.
            Row(
                Modifier
                    .weight(1f)
                    .height(rd(44f))
                    .clip(RoundedCornerShape(rd(11f)))
                    .background(Color(0xFF1C1C1C))
                    .clickable(role = Role.Button, onClick = onSearch)
                    .semantics { contentDescription = "Search stocks" }
                    .padding(horizontal = rd(12f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(rd(10f)),
            ) {
                AnalyticsSearchGlyph(20f, WalletStyle.muted)
                RefText("Search", 16f, WalletStyle.muted)
            }
            Spacer(Modifier.width(rd(10f)))
            // An empty clearAndSetSemantics block removes this box and its icon from the
            // accessibility tree.
            Box(
                Modifier
                    .size(rd(52f))
                    .clip(CircleShape)
                    .background(WalletStyle.panel)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("bell", 21f, WalletStyle.white)
                // Declared after the icon, so it draws on top; TopEnd alignment plus the offset
                // moves the dot inward from the box corner toward the bell, and offset does not
                // change layout size.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = rd(-19f), y = rd(16f))
                        .size(rd(6f))
                        .background(AnalyticsAlert, CircleShape),
                )
            }
            Spacer(Modifier.width(rd(4f)))
            // The circle clip precedes clickable, so the ripple is round and matches the 52
            // avatar.
            Box(
                Modifier
                    .size(rd(52f))
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onAccount)
                    .semantics { contentDescription = "Open account" },
                contentAlignment = Alignment.Center,
            ) {
                ProfileAvatar(avatarVariant, Modifier.size(rd(52f)))
            }
        }
    }
}

/**
 * Takes no parameters; the title and chip labels are fixed text.
 */
@Composable
fun PortfolioAnalyticsSection() {
    Column(Modifier.fillMaxWidth().background(WalletStyle.background)) {
        Spacer(Modifier.height(rd(16f)))
        Row(
            Modifier
                .fillMaxWidth()
                .height(rd(88f))
                .padding(start = rd(32f), end = rd(12f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The explicit line break places the title on two lines inside the 88-tall row.
            RefText(
                "Your\nAnalytics",
                34f,
                WalletStyle.white,
                FontWeight.Light,
                Modifier.weight(1f),
                2,
            )
        }
        Spacer(Modifier.height(rd(24f)))
        // The fixed widths add up to 50 + 108 + 160 + 2 × 8 = 334, plus 32 of padding, before rd.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = rd(16f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(rd(8f)),
        ) {
            Box(
                Modifier
                    .size(rd(50f))
                    .clip(CircleShape)
                    .background(WalletStyle.white)
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                AnalyticsSlidersGlyph()
            }
            AnalyticsFilterChip("Sales", 108f)
            AnalyticsFilterChip("Tech Products", 160f)
        }
        Spacer(Modifier.height(rd(16f)))
    }
}

/**
 * The caller sets the width. SpaceBetween puts the label at the start and the × at the end. The
 * semantics are cleared, so neither text is announced.
 */
@Composable
private fun AnalyticsFilterChip(label: String, width: Float) {
    Row(
        Modifier
            .width(rd(width))
            .height(rd(50f))
            .clip(CircleShape)
            .background(WalletStyle.panel)
            .clearAndSetSemantics { }
            .padding(horizontal = rd(16f)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        RefText(label, 14f, WalletStyle.white)
        RefText("×", 18f, WalletStyle.muted)
    }
}

/**
 * For a canvas 20 pixels wide, the stroke is 1.3, the ring has radius 5.4 centred at (8.6, 8.6),
 * and the handle runs from 12.8 to 17 on the diagonal. The ring edge reaches about 12.4 on that
 * diagonal, so there is a small gap before the handle.
 */
@Composable
private fun AnalyticsSearchGlyph(
    glyphSize: Float = 19f,
    color: Color = WalletStyle.white.copy(alpha = .78f),
) {
    Canvas(Modifier.size(rd(glyphSize))) {
        val stroke = Stroke(width = this.size.width * 0.065f)
        drawCircle(
            color,
            radius = this.size.width * 0.27f,
            center = Offset(this.size.width * 0.43f, this.size.height * 0.43f),
            style = stroke,
        )
        // It reuses stroke.width so the handle and ring have the same weight.
        drawLine(
            color,
            Offset(this.size.width * 0.64f, this.size.height * 0.64f),
            Offset(this.size.width * 0.85f, this.size.height * 0.85f),
            strokeWidth = stroke.width,
        )
    }
}

/**
 * Three vertical tracks sit at 25%, 50% and 75% of the width and span 20% to 80% of the height.
 * Each knob sits at its own height; for a 19-pixel canvas the line is 1.14 wide and the knob
 * radius is about 2.19.
 */
@Composable
private fun AnalyticsSlidersGlyph() {
    Canvas(Modifier.size(rd(19f))) {
        val stroke = size.width * 0.060f
        val knob = size.width * 0.115f
        listOf(0.25f to 0.59f, 0.50f to 0.35f, 0.75f to 0.52f).forEach { (x, y) ->
            val center = Offset(size.width * x, size.height * y)
            drawLine(
                WalletStyle.ink,
                Offset(size.width * x, size.height * 0.20f),
                Offset(size.width * x, size.height * 0.80f),
                strokeWidth = stroke,
            )
            // The white fill is drawn first to mask the track under the knob, and the ink outline
            // is drawn second so the fill does not cover its inner half.
            drawCircle(WalletStyle.white, knob, center)
            drawCircle(WalletStyle.ink, knob, center, style = Stroke(stroke))
        }
    }
}
