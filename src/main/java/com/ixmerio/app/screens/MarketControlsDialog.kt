/*
 * Draws a dialog that edits a MarketQuery held by the caller and keeps no query state of its own.
 * Each text edit, movement choice and sort choice calls onQueryChange with a copy of the current
 * query that differs in one field, and the dialog redraws from the values passed back in. The
 * watchlist flag is not part of MarketQuery, so it travels separately through
 * onWatchlistOnlyChange. A remembered FocusRequester is attached to the search field and is asked
 * for focus when focusSearch is true. FilterOption draws every toggle and choice as a selectable
 * row.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.window.Dialog
import com.ixmerio.app.ui.LocalReferenceFont
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import com.ixmerio.app.ui.rs

/**
 * Search, watchlist, movement and sort for the stock list. Every change is reported at once;
 * Reset clears the query (keeping the source) and the watchlist filter, Done closes.
 */
@Composable
fun MarketControlsDialog(
    query: MarketQuery,
    onQueryChange: (MarketQuery) -> Unit,
    watchlistOnly: Boolean,
    onWatchlistOnlyChange: (Boolean) -> Unit,
    focusSearch: Boolean,
    onDismiss: () -> Unit,
) {
    // Remembered so the same requester survives recomposition; the search field attaches it
    // through focusRequester, and the LaunchedEffect below can only focus it after that
    // attachment.
    val focus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        // The 640 cap works with the weight(1f, fill = false) column below: the title, search
        // field and buttons keep their height, and only the options list shrinks and scrolls when
        // space runs out.
        Column(
            Modifier.fillMaxWidth().heightIn(max = rd(640f)).clip(RoundedCornerShape(rd(22f))).background(P.card).padding(rd(20f)),
        ) {
            RefText("Search & filters", 20f, weight = FontWeight.Bold)
            Spacer(Modifier.height(rd(18f)))
            // The field is controlled: it shows query.text and only sends query.copy(text = it)
            // upward. If the caller does not store the new query, typed text does not appear. The
            // keyboard's Search action closes the dialog like Done, because the query is already
            // applied.
            BasicTextField(
                value = query.text,
                onValueChange = { onQueryChange(query.copy(text = it)) },
                singleLine = true,
                textStyle = TextStyle(color = P.white, fontSize = rs(17f), fontFamily = LocalReferenceFont.current),
                cursorBrush = SolidColor(P.lime),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onDismiss() }),
                modifier = Modifier.fillMaxWidth().focusRequester(focus)
                    .semantics { contentDescription = "Search by stock name or symbol" }
                    .clip(CircleShape).background(P.chip).padding(horizontal = rd(16f), vertical = rd(14f)),
                decorationBox = { inner ->
                    Box {
                        // The placeholder is drawn only while the text is empty. It comes before
                        // inner() so the cursor and typed text sit on top of it.
                        if (query.text.isEmpty()) RefText("Search by stock name or symbol", 17f, P.muted)
                        inner()
                    }
                },
            )
            // Requested from the dialog's own composition, once the field's requester is attached.
            LaunchedEffect(focusSearch) { if (focusSearch) focus.requestFocus() }
            Spacer(Modifier.height(rd(12f)))
            // fill = false lets this column take only the height its rows need, and never more
            // than the space left under the dialog's 640 cap, so short lists do not stretch the
            // dialog.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                RefText("Stocks", 14f, P.muted)
                // The row sends the negation of the current flag, so each tap toggles it. The
                // movement and sort rows instead resend a fixed value.
                FilterOption("Watchlist only", watchlistOnly) { onWatchlistOnlyChange(!watchlistOnly) }
                // One row is drawn per MarketMovement entry in declaration order (All, Gainers,
                // Losers). Because query.movement holds a single value, exactly one of them is
                // active.
                MarketMovement.entries.forEach { item ->
                    FilterOption(item.label, query.movement == item) { onQueryChange(query.copy(movement = item)) }
                }
                Spacer(Modifier.height(rd(12f)))
                RefText("Sort", 14f, P.muted)
                // This list fixes the display order and labels of the sorts, which differs from
                // the enum's declaration order (price comes before name here). All nine MarketSort
                // values are listed, so each one can be chosen.
                listOf(
                    MarketSort.DEFAULT to "Default",
                    MarketSort.VOLUME_DESC to "Volume: high to low",
                    MarketSort.VOLUME_ASC to "Volume: low to high",
                    MarketSort.CHANGE_DESC to "Change: high to low",
                    MarketSort.CHANGE_ASC to "Change: low to high",
                    MarketSort.PRICE_DESC to "Price: high to low",
                    MarketSort.PRICE_ASC to "Price: low to high",
                    MarketSort.NAME_ASC to "Name A–Z",
                    MarketSort.NAME_DESC to "Name Z–A",
                ).forEach { (item, label) ->
                    FilterOption(label, query.sort == item) { onQueryChange(query.copy(sort = item)) }
                }
            }
            Spacer(Modifier.height(rd(18f)))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rd(10f))) {
                Box(
                    Modifier.weight(1f).height(rd(44f)).clip(CircleShape).background(P.chip).clickable(role = Role.Button) {
                        // A fresh MarketQuery takes every default (movement ALL, empty text, sort
                        // DEFAULT) except the copied source. The watchlist flag is cleared in a
                        // second call, and the dialog stays open.
                        onQueryChange(MarketQuery(source = query.source))
                        onWatchlistOnlyChange(false)
                    },
                    Alignment.Center,
                ) { RefText("Reset", 16f) }
                // Done only dismisses. There is nothing to apply, since every change was reported
                // as it happened.
                Box(
                    Modifier.weight(1f).height(rd(44f)).clip(CircleShape).background(P.lime).clickable(role = Role.Button, onClick = onDismiss),
                    Alignment.Center,
                ) { RefText("Done", 16f, P.background) }
            }
        }
    }
}

/**
 * A full-width choice row. Its selected semantics and RadioButton role let accessibility services
 * announce the state, and the active row gets the chip background and lime text. onSelect runs
 * even when the row is already active.
 */
@Composable
private fun FilterOption(label: String, active: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(rd(44f)).clip(RoundedCornerShape(rd(10f))).background(if (active) P.chip else P.card)
            .semantics { selected = active }.clickable(role = Role.RadioButton, onClick = onSelect).padding(horizontal = rd(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all of the row's width left over after padding.
        RefText(label, 16f, if (active) P.lime else P.white, modifier = Modifier.weight(1f))
    }
}
