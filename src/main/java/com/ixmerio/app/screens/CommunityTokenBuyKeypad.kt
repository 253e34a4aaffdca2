/*
 * Draws a four-row numeric keypad and holds the back and confirm handlers for a two-step sell
 * flow. The keypad reports each key's label as a string through onKey, except the backspace cell,
 * which calls onBackspace instead. The two helpers share one reviewing state: confirm sets it to
 * true on the first press, and dismiss clears it before any close can happen.
 */
package com.ixmerio.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.rd
import java.math.BigDecimal

@Composable
private fun TokenBuyKeypad(onKey: (String) -> Unit, onBackspace: () -> Unit) {
    // Each inner list is one row of three cells. The "backspace" label is a sentinel that the
    // click, semantics and drawing branches below all match, so renaming it means changing all
    // three.
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(".", "0", "backspace"),
    )
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 22f.rd()),
        verticalArrangement = Arrangement.spacedBy(2f.rd()),
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in keys) {
            Row(
                modifier = Modifier.fillMaxWidth().height(54f.rd()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (key in row) {
                    // weight(1f) splits each row evenly, so every cell takes a third of the padded
                    // width.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(54f.rd())
                            .clickable(role = Role.Button) {
                                if (key == "backspace") onBackspace() else onKey(key)
                            }
                            .semantics { contentDescription = if (key == "backspace") "Delete digit" else key },
                        contentAlignment = Alignment.Center,
                    ) {
                        if (key == "backspace") {
                            RefIcon("backspace", size = 22f, color = P.muted)
                        } else {
                            RefText(key, size = 31f, weight = FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}

// Back/close on the sell screen: leaves the review step first, ignored while processing.
private fun dismissTokenSell(
    processing: Boolean,
    onClose: () -> Unit,
    reviewing: MutableState<Boolean>,
) {
    // Returning here while processing leaves both the review state and the screen unchanged.
    if (processing) return
    if (reviewing.value) reviewing.value = false else onClose()
}

// First press enters the review step; the second confirms with the sold amount and proceeds.
private fun confirmTokenSell(
    sold: BigDecimal?,
    proceedsUsd: BigDecimal?,
    reviewing: MutableState<Boolean>,
    onConfirm: (BigDecimal, BigDecimal) -> Unit,
) {
    // On the confirming press, a null sold or proceeds amount makes requireNotNull throw
    // IllegalArgumentException, and onConfirm is not called.
    if (reviewing.value) {
        onConfirm(requireNotNull(sold), requireNotNull(proceedsUsd))
    } else {
        reviewing.value = true
    }
}
