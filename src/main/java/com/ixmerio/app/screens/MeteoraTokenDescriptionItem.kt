/*
 * Renders an "About <symbol>" section with a bold heading above a description paragraph, intended
 * as one entry of a lazy list. The caller fixes the token, loading flag and description text at
 * construction, then calls the instance like a composable function, passing a LazyItemScope. The
 * text shown is chosen on each composition from those three values.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd

class MeteoraTokenDescriptionItem(
    private val token: MeteoraMarketToken,
    private val descriptionLoading: Boolean,
    private val description: String?,
) {
    /**
     * The operator form lets an instance be invoked directly, as in descriptionItem(scope), from
     * inside a composable.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(rd(18f), 0.dp, rd(18f), rd(28f)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RefText(
                "About ${token.symbol}",
                20f,
                WalletStyle.white,
                weight = FontWeight.Bold,
            )
            Spacer(Modifier.height(rd(12f)))
            // Loading takes precedence, so a present description is hidden until the flag clears.
            // Null, "" or "   " show the fallback, and "  Hi \n" displays as "Hi".
            val descText = when {
                descriptionLoading -> "Loading description…"
                description.isNullOrBlank() -> "No description available"
                else -> description.trim()
            }
            // An unbounded line count lets long descriptions wrap fully rather than being cut off.
            RefText(descText, 17f, P.muted, maxLines = Int.MAX_VALUE)
        }
    }
}
