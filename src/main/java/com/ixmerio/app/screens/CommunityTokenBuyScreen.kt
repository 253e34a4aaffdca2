/*
 * Renders a Compose flow for buying a community token with SOL or USDC, and for selling it back
 * for SOL, both driven by an on-screen keypad rather than a text field. Each screen keeps the
 * typed amount as a saveable string. An append helper rebuilds that string on each key press and
 * rejects any keystroke that breaks a regex. The string is parsed to a positive BigDecimal only
 * once it is fully formed, and that amount feeds a quote (tokens received, or USD and SOL
 * proceeds) recomputed on every recomposition. The bottom button first sets a saveable reviewing
 * flag, and only a second tap hands the figures to the caller, while shared private composables
 * draw the cards, artwork and keypad for both screens.
 */
package com.ixmerio.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import com.ixmerio.app.R
import com.ixmerio.app.ui.P
import com.ixmerio.app.ui.RefIcon
import com.ixmerio.app.ui.RefText
import com.ixmerio.app.ui.SolanaLogo
import com.ixmerio.app.ui.WalletStyle
import com.ixmerio.app.ui.rd
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Fill for each amount card; tokenBuyFrame is the darker frame around both cards, and also the
 * artwork backdrop and the action chip background.
 */
private val tokenBuyCard = Color(0xFF1E1E1E)
private val tokenBuyFrame = Color(0xFF111213)

/**
 * Accepts partial buy input while typing: "0", "12" and "12." all match, as do up to four
 * decimals. "05" and a fifth decimal do not match.
 */
private val tokenBuyInputPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{0,4})?")

/**
 * Same shape, but a dot must be followed by one to four digits, so "12." fails here and the amount
 * counts as not entered yet.
 */
private val tokenBuyValidPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{1,4})?")

private val tokenSellInputPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{0,8})?")

private val tokenSellValidPattern = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{1,8})?")

/**
 * Picks the asset with the larger USD value, valuing SOL at solPriceUsd; a tie goes to SOL.
 * Example: 2 SOL at 150 is 300 USD, so 250 USDC yields SOL while 301 USDC yields USDC.
 */
fun preferredCommunityPayAsset(
    availableSol: BigDecimal,
    availableUsdc: BigDecimal,
    solPriceUsd: BigDecimal,
): CommunityPayAsset =
    if (availableUsdc > availableSol * solPriceUsd) CommunityPayAsset.USDC else CommunityPayAsset.SOL


@Composable
fun CommunityTokenBuyScreen(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    availableSol: BigDecimal,
    availableUsdc: BigDecimal,
    solPriceUsd: BigDecimal,
    onClose: () -> Unit,
    onConfirm: (BigDecimal, BigDecimal, CommunityPayAsset, BigDecimal) -> Unit,
    modifier: Modifier = Modifier,
    processing: Boolean = false,
    error: String? = null,
) {
    // All three pieces of state are keyed on symbol, so opening another token starts over at "0"
    // outside review. rememberSaveable keeps them across configuration changes.
    var amountInput by rememberSaveable(symbol) { mutableStateOf("0") }
    var reviewing by rememberSaveable(symbol) { mutableStateOf(false) }
    // The preferred asset is computed only when this state is first created. Later balance or
    // price changes do not re-pick it; only the Switch chip changes it.
    var payAsset by rememberSaveable(symbol) {
        mutableStateOf(preferredCommunityPayAsset(availableSol, availableUsdc, solPriceUsd))
    }
    // Null covers "0", a trailing dot and zero values such as "0.00", all of which leave the
    // button on "Enter amount".
    val amount = parseCommunityTokenBuyAmount(amountInput)
    val quote = amount?.let { parsed ->
        communityTokenBuyQuote(
            paidAmount = parsed,
            payAsset = payAsset,
            solPriceUsd = solPriceUsd,
        )
    }
    // The balance check compares the raw paid amount in the chosen asset's own units, e.g. 1.5
    // against the SOL balance when paying in SOL.
    val available = if (payAsset == CommunityPayAsset.SOL) availableSol else availableUsdc
    val exceedsBalance = amount != null && amount > available
    val valid = amount != null && quote != null && !exceedsBalance
    // Strips surrounding spaces and one leading "$", so "$ABC" and "ABC" display the same. Falls
    // back to "Token" when nothing remains.
    val ticker = symbol.trim().removePrefix("$").ifBlank { "Token" }

    // Back from both the system and the header button does nothing while processing. In review it
    // returns to editing; otherwise it closes the screen.
    val back: () -> Unit = {
        if (!processing) {
            if (reviewing) reviewing = false else onClose()
        }
    }
    BackHandler(onBack = back)
    val confirmEnabled = valid && !processing
    // Processing and review labels win over validation. "Amount unavailable" is reached only for a
    // positive in-balance amount with no quote, e.g. a non-positive SOL price or no token preview.
    val buttonLabel = when {
        processing -> "Buying…"
        reviewing -> "Confirm Purchase"
        amount == null -> "Enter amount"
        exceedsBalance -> "Insufficient ${payAsset.name} balance"
        quote == null -> "Amount unavailable"
        else -> "Review Purchase"
    }

    Column(modifier = modifier.fillMaxSize().background(P.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(rd(74f)).padding(horizontal = rd(22f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(rd(46f))
                    .clip(CircleShape)
                    .background(WalletStyle.panel)
                    .clickable(enabled = !processing, role = Role.Button, onClick = back)
                    .semantics {
                        contentDescription =
                            if (reviewing) "Edit buy amount" else "Close token buy"
                    },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("back", 22f, WalletStyle.white)
            }
            Spacer(Modifier.width(rd(16f)))
            RefText(
                if (reviewing) "Review buy" else "Buy token",
                20f,
                WalletStyle.white,
                FontWeight.SemiBold,
                Modifier.semantics { heading() },
            )
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = rd(18f)),
        ) {
            Spacer(Modifier.height(rd(22f)))
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = rd(22f)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TokenBuyArtwork(tokenName, ticker, artworkUri)
                Spacer(Modifier.width(rd(13f)))
                Column {
                    RefText(
                        tokenName.ifBlank { ticker },
                        19f,
                        WalletStyle.white,
                        FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    RefText("$$ticker", 13f, WalletStyle.muted, FontWeight.Medium)
                }
            }

            Spacer(Modifier.height(rd(28f)))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = rd(22f))
                    .clip(RoundedCornerShape(rd(30f)))
                    .background(tokenBuyFrame)
                    .padding(rd(5f)),
                verticalArrangement = Arrangement.spacedBy(rd(4f)),
            ) {
                // The card shows the raw typed string, so partial input like "12." stays visible.
                // During review onMax is null, which removes the Switch chip so the asset cannot
                // change between review and confirm.
                TokenBuyAmountCard(
                    title = "You pay",
                    amount = amountInput,
                    ticker = payAsset.name,
                    icon = { CommunityPayIcon(payAsset, 24f) },
                    balance = "Balance ${tokenBuyNumber(available)} ${payAsset.name}",
                    enabled = true,
                    onMax = if (reviewing) null else {
                        {
                            // The amount resets to "0" because the typed figure is in the previous
                            // asset's units and would otherwise be checked against the other
                            // balance.
                            payAsset = if (payAsset == CommunityPayAsset.SOL) {
                                CommunityPayAsset.USDC
                            } else {
                                CommunityPayAsset.SOL
                            }
                            amountInput = "0"
                        }
                    },
                    footnote = quote?.let { "≈ ${"$"}${tokenBuyMoney(it.spentUsd)}" },
                )
                // Read-only card showing "—" until a quote exists. Its footnote repeats the pay
                // card's USD value, since both sides are valued by spentUsd.
                TokenBuyAmountCard(
                    title = "You receive",
                    amount = quote?.receivedTokens?.let(::tokenBuyNumber) ?: "—",
                    ticker = ticker,
                    icon = { TokenBuyArtwork(tokenName, ticker, artworkUri, size = 24f) },
                    balance = null,
                    enabled = false,
                    footnote = quote?.let { "≈ ${"$"}${tokenBuyMoney(it.spentUsd)}" },
                )
            }

            // Only one of the review summary and the insufficient-balance line is shown, with
            // review taking precedence.
            if (reviewing) {
                Spacer(Modifier.height(rd(15f)))
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f))) {
                    RefText("You will receive", 13f, WalletStyle.muted)
                    Spacer(Modifier.height(rd(4f)))
                    RefText(
                        "≈ ${quote?.receivedTokens?.let(::tokenBuyNumber) ?: "—"} $ticker",
                        17f,
                        WalletStyle.white,
                        FontWeight.SemiBold,
                        modifier = Modifier.fillMaxWidth(),
                        maxLines = 2,
                    )
                    RefText(
                        "≈ ${"$"}${quote?.spentUsd?.let(::tokenBuyMoney) ?: "—"}",
                        13f,
                        WalletStyle.muted,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            } else if (exceedsBalance) {
                Spacer(Modifier.height(rd(15f)))
                RefText(
                    "Insufficient ${payAsset.name} balance",
                    13f,
                    P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)),
                )
            }

            // A caller-supplied error shows in both editing and review, limited to three lines.
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(rd(15f)))
                RefText(
                    error,
                    13f,
                    P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)),
                    maxLines = 3,
                )
            }
        }

        // This area sits outside the scrolling column, so the button and keypad stay pinned while
        // the token details scroll.
        Column(modifier = Modifier.fillMaxWidth().background(P.background)) {
            Box(
                modifier = Modifier
                    .padding(horizontal = rd(22f))
                    .fillMaxWidth()
                    .height(rd(53f))
                    .clip(CircleShape)
                    .background(if (confirmEnabled) P.lime else P.chip)
                    .clickable(enabled = confirmEnabled, role = Role.Button) {
                        // The checks repeat the enabled condition so that amount and quote
                        // smart-cast to non-null. The first accepted tap only enters review; the
                        // second passes the paid amount, its USD value, the asset and the token
                        // estimate to onConfirm.
                        when {
                            amount == null || quote == null || exceedsBalance -> Unit
                            !reviewing -> reviewing = true
                            else -> onConfirm(amount, quote.spentUsd, payAsset, quote.receivedTokens)
                        }
                    }
                    .semantics {
                        contentDescription = buttonLabel
                        if (!confirmEnabled) disabled()
                    },
                contentAlignment = Alignment.Center,
            ) {
                RefText(
                    buttonLabel,
                    18f,
                    if (confirmEnabled) P.background else P.muted,
                    FontWeight.Medium,
                )
            }
            // The keypad is removed during review, which freezes amountInput until back returns to
            // editing.
            if (!reviewing) {
                Spacer(Modifier.height(rd(8f)))
                // Deleting the last character falls back to "0", so the field is never empty; e.g.
                // "5" becomes "0" and "0." becomes "0".
                TokenBuyKeypad(
                    onKey = { amountInput = appendCommunityTokenBuyKey(amountInput, it) },
                    onDelete = { amountInput = amountInput.dropLast(1).ifEmpty { "0" } },
                )
            }
            Spacer(Modifier.height(rd(7f)))
        }
    }
}

/**
 * Draws one rounded amount card: title, a large single-line auto-sizing amount, optional footnote,
 * icon with ticker, and an optional bottom row with balance text and an action chip. The whole
 * card merges into one accessibility node.
 */
@Composable
private fun TokenBuyAmountCard(
    title: String,
    amount: String,
    ticker: String,
    icon: @Composable () -> Unit,
    balance: String?,
    enabled: Boolean,
    onMax: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    footnote: String? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(rd(26f)))
            .background(tokenBuyCard)
            .semantics(mergeDescendants = true) {
                // Example description: "You pay 12.5 SOL, Balance 3.000 SOL". The footnote and the
                // chip are not part of it.
                contentDescription =
                    "$title $amount $ticker${balance?.let { ", $it" }.orEmpty()}"
            }
            .padding(horizontal = rd(16f), vertical = rd(14f)),
    ) {
        RefText(title, 13f, WalletStyle.muted, FontWeight.Medium, maxLines = 1)
        Spacer(Modifier.height(rd(10f)))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                RefText(
                    amount,
                    27f,
                    if (enabled) WalletStyle.white else WalletStyle.muted,
                    FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    autoSize = true,
                )
                footnote?.let { reference ->
                    Spacer(Modifier.height(rd(2f)))
                    RefText(reference, 11f, WalletStyle.muted, maxLines = 1)
                }
            }
            Spacer(Modifier.width(rd(9f)))
            Row(verticalAlignment = Alignment.CenterVertically) {
                icon()
                Spacer(Modifier.width(rd(7f)))
                RefText(ticker, 15f, WalletStyle.white, FontWeight.Medium, maxLines = 1)
            }
        }
        // The row appears when a balance or an action exists. With only an action, the empty
        // balance text still takes the weighted space, which keeps the chip at the right edge.
        if (balance != null || onMax != null) {
            Spacer(Modifier.height(rd(11f)))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RefText(
                    balance ?: "",
                    12f,
                    WalletStyle.muted,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The chip is drawn only when an action is passed and runs it on tap; its visible
                // text is fixed to "Switch".
                onMax?.let {
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(tokenBuyFrame)
                            .clickable(onClick = it)
                            .semantics { contentDescription = "Select $ticker payment asset" }
                            .padding(horizontal = rd(13f), vertical = rd(6.5f)),
                    ) {
                        RefText("Switch", 12f, P.lime, FontWeight.Medium, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Shows remote artwork when the URI is non-blank; otherwise draws a gradient circle with the
 * ticker's first letter. The default size is 44, and the cards pass 24.
 */
@Composable
private fun TokenBuyArtwork(
    tokenName: String,
    ticker: String,
    artworkUri: String?,
    size: Float = 44f,
) {
    val shape = RoundedCornerShape(percent = 50)
    // The early return keeps the letter avatar from drawing as well. The frame color fills the
    // circle until the image paints.
    if (!artworkUri.isNullOrBlank()) {
        AsyncImage(
            model = artworkUri,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(rd(size))
                .clip(shape)
                .background(tokenBuyFrame),
        )
        return
    }
    // The gradient is derived from the token name, or from the ticker when the name is blank.
    val gradient = communityAvatarGradient(tokenName.ifBlank { ticker })
    Box(
        modifier = Modifier
            .size(rd(size))
            .clip(shape)
            .background(
                Brush.linearGradient(
                    gradient.colors.map(::Color),
                    start = gradient.start,
                    end = gradient.end,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A leading "$" is removed again and a blank ticker becomes "?", so the letter is never
        // empty.
        val artworkTicker = ticker.removePrefix("$").ifBlank { "?" }
        // Font size is 38 percent of the circle: a 44 circle asks for rd(16.72) and a 24 circle
        // for rd(9.12). Auto-size may shrink it to 8.
        RefText(
            artworkTicker.take(1).uppercase(),
            rd(size * 0.38f).value,
            Color.White,
            FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(),
            minFontSize = 8f,
            autoSize = true,
        )
    }
}


/**
 * Lays out digits 1 to 9 in three rows, then dot, zero and delete. It only reports keys; the
 * caller's append helper decides whether each one is accepted.
 */
@Composable
private fun TokenBuyKeypad(
    onKey: (String) -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(P.background)
            .padding(horizontal = rd(24f), vertical = rd(5f)),
        verticalArrangement = Arrangement.spacedBy(rd(11f)),
    ) {
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"))
            .forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    row.forEach { digit ->
                        TokenBuyKey(digit, digit) { onKey(digit) }
                    }
                }
            }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A dot is sent even when the input already has one; the buy pattern and the sell
            // helper reject the duplicate.
            TokenBuyKey(".", ".") { onKey(".") }
            TokenBuyKey("0", "0") { onKey("0") }
            Box(
                modifier = Modifier
                    .width(rd(64f))
                    .height(rd(53f))
                    .clip(CircleShape)
                    .clickable(onClick = onDelete)
                    .semantics { contentDescription = "Delete" },
                contentAlignment = Alignment.Center,
            ) {
                RefIcon("delete", 24f, WalletStyle.white)
            }
        }
    }
}

/**
 * Round key whose accessibility description is label and whose visible text is value; every caller
 * passes the same string for both.
 */
@Composable
private fun TokenBuyKey(
    label: String,
    value: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(rd(64f))
            .clip(CircleShape)
            .background(WalletStyle.keypadKey)
            .clickable(onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The dot glyph is drawn at 58 against 26 for digits.
        RefText(
            value,
            rd(if (value == ".") 58f else 26f).value,
            WalletStyle.white,
            FontWeight.Medium,
            fontFamily = FontFamily.Default,
            heightMultiplier = 0.88f,
            applyBaselineOffset = true,
        )
    }
}

/**
 * Builds the next buy input from one key press, or keeps the old text when the result fails
 * tokenBuyInputPattern. A digit replaces a lone "0" ("0"+"7" gives "7", "0"+"0" gives "0"), while
 * a dot is appended ("0"+"." gives "0."). "12."+"." and "1.2345"+"6" both return the current text.
 * The integer part has no digit cap.
 */
fun appendCommunityTokenBuyKey(current: String, key: String): String {
    val value = if (current == "0" && key != ".") key else current + key
    return if (value.matches(tokenBuyInputPattern)) value else current
}

/**
 * Returns a positive amount only for fully formed text: "12." and "0.00" give null, "0.5" gives
 * 0.5. The regex runs first, so toBigDecimalOrNull only sees digit strings.
 */
fun parseCommunityTokenBuyAmount(text: String): BigDecimal? {
    if (!text.matches(tokenBuyValidPattern)) return null
    return text.toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
}

/**
 * Converts a paid amount to USD and a token estimate. SOL is converted at solPriceUsd, and USDC
 * counts as USD one for one. Example: 0.5 SOL at 150 gives spentUsd 75.0, which is then passed to
 * spxtrPreviewReceivedTokensUsd.
 */
fun communityTokenBuyQuote(
    paidAmount: BigDecimal,
    payAsset: CommunityPayAsset,
    solPriceUsd: BigDecimal,
): CommunityTokenBuyQuote? {
    // A non-positive SOL price blocks the quote even when paying in USDC.
    if (paidAmount.signum() <= 0 || solPriceUsd.signum() <= 0) return null
    val spentUsd = if (payAsset == CommunityPayAsset.SOL) paidAmount * solPriceUsd else paidAmount
    // When the token estimate is unavailable the whole quote is null, which the buy screen labels
    // "Amount unavailable".
    val receivedTokens = spxtrPreviewReceivedTokensUsd(spentUsd) ?: return null
    return CommunityTokenBuyQuote(spentUsd, receivedTokens)
}

/**
 * Grouping is turned off after construction, so no thousands separators appear despite the
 * pattern. Locale.US keeps a dot as the decimal separator on any device. DecimalFormat rounds
 * HALF_EVEN by default, so 1234.567 becomes "1234.57".
 */
private val tokenBuyMarketFormat = DecimalFormat(
    "#,##0.00",
    DecimalFormatSymbols(Locale.US),
).apply { isGroupingUsed = false }

/**
 * Same settings with three decimals, used for token amounts, balances and SOL proceeds: 12.34567
 * becomes "12.346" and 0.0004 becomes "0.000".
 */
private val tokenBuyCoinFormat = DecimalFormat(
    "#,##0.000",
    DecimalFormatSymbols(Locale.US),
).apply { isGroupingUsed = false }

private fun tokenBuyMoney(value: BigDecimal): String = tokenBuyMarketFormat.format(value)

/**
 * Its output is also what the sell screen's max action writes into the field, and what
 * resolveCommunityTokenSellAmount compares against.
 */
private fun tokenBuyNumber(value: BigDecimal): String = tokenBuyCoinFormat.format(value)

/**
 * True when the last visible item is one of the final two, or when nothing is visible. With 10
 * items, a last visible index of 8 or 9 counts.
 */
private val LazyListState.nearBottom: Boolean
    get() {
        val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return true
        return last.index >= layoutInfo.totalItemsCount - 2
    }

// The input pattern allows a trailing dot while typing; the valid pattern needs digits after it.
private val TOKEN_SELL_INPUT_PATTERN = Regex("""(?:0|[1-9]\d*)(?:\.\d{0,8})?""")
/**
 * Both sell patterns use \d, which Java regex matches only against ASCII digits by default.
 */
private val TOKEN_SELL_VALID_PATTERN = Regex("""(?:0|[1-9]\d*)(?:\.\d{1,8})?""")

/**
 * Draws the pay-asset badge: the SOL logo or the bundled USDC drawable, inside a circle of the
 * given size.
 */
@Composable
private fun CommunityPayIcon(asset: CommunityPayAsset, size: Float) {
    Box(
        modifier = Modifier.size(size.rd()).clip(CircleShape).background(WalletStyle.circle),
        contentAlignment = Alignment.Center,
    ) {
        when (asset) {
            CommunityPayAsset.SOL -> SolanaLogo(size = size)
            CommunityPayAsset.USDC -> Image(
                painter = painterResource(R.drawable.token_usdc_official),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Follows the buy parser's rules but allows eight decimals and at most 18 characters. "0.00000001"
 * parses; "5." and "0" give null.
 */
fun parseCommunityTokenSellAmount(raw: String): BigDecimal? {
    // Only bounded, strictly formatted input is parsed to BigDecimal.
    if (raw.length > 18 || !TOKEN_SELL_VALID_PATTERN.matches(raw)) return null
    // The pattern already limits the text to digits and at most one dot before this parse runs.
    val parsed = raw.toBigDecimalOrNull() ?: return null
    return parsed.takeIf { it.signum() > 0 }
}

/**
 * The field shows the holding at three decimals, which can differ from the true amount. 12.34567
 * shows as "12.346", which would parse above the holding, and 0.0004 shows as "0.000", which would
 * parse to null. Matching the formatted string returns the exact holding instead.
 */
fun resolveCommunityTokenSellAmount(raw: String, heldTokens: BigDecimal): BigDecimal? =
    // Use the exact held amount when the field shows it; the parser caps input at 8 decimals.
    if (heldTokens.signum() > 0 && raw == tokenBuyNumber(heldTokens)) heldTokens
    else parseCommunityTokenSellAmount(raw)

/**
 * Builds the next sell input from one key; anything other than a single digit character or "."
 * leaves the text unchanged.
 */
fun appendCommunityTokenSellKey(current: String, key: String): String {
    // Char.isDigit also accepts non-ASCII digits; those pass here but fail the pattern check at
    // the end.
    val isDigit = key.length == 1 && key[0].isDigit()
    if (!isDigit && key != ".") return current
    // A second dot is rejected up front, e.g. "1.5"+"." stays "1.5".
    if (key == "." && current.contains('.')) return current
    // A dot is appended even to "0" ("0."), while a digit replaces a lone "0": "0"+"0" stays "0"
    // and "0"+"3" becomes "3".
    val next = when {
        key == "." -> "$current."
        current == "0" -> key
        else -> current + key
    }
    // The result is kept only within 18 characters and eight decimals: "0.12345678"+"9" returns
    // "0.12345678".
    return next.takeIf { it.length <= 18 && TOKEN_SELL_INPUT_PATTERN.matches(it) } ?: current
}


/**
 * Sells held tokens for SOL with the same two-step flow as the buy screen. onConfirm receives the
 * token amount and its USD proceeds, not the SOL figure.
 */
@Composable
fun CommunityTokenSellScreen(
    tokenName: String,
    symbol: String,
    artworkUri: String?,
    heldTokens: BigDecimal,
    solPriceUsd: BigDecimal,
    onClose: () -> Unit,
    onConfirm: (BigDecimal, BigDecimal) -> Unit,
    modifier: Modifier = Modifier,
    processing: Boolean = false,
    error: String? = null
) {
    // Keyed on symbol like the buy screen, so another token starts fresh at "0" outside review.
    var amountInput by rememberSaveable(symbol) { mutableStateOf("0") }
    var reviewing by rememberSaveable(symbol) { mutableStateOf(false) }
    val sold = resolveCommunityTokenSellAmount(amountInput, heldTokens)
    // compareTo ignores scale, so 12.346 against a holding of 12.34567 counts as exceeding, while
    // 5.0 against 5 does not.
    val exceedsHolding = sold != null && sold.compareTo(heldTokens) > 0
    // Proceeds come from asking the preview how many tokens one USD buys, then dividing the sold
    // amount by that rate.
    val sellPrice = BigDecimal.ONE
    val tokensPerUsd = spxtrPreviewReceivedTokensUsd(sellPrice)
    // Example: if one USD previews to 2000 tokens, selling 500 gives 0.250000000 USD. The division
    // keeps nine decimals and rounds down, so a very small sale can come out as zero.
    val proceedsUsd = if (sold == null || tokensPerUsd == null || tokensPerUsd.signum() <= 0) null
        else sold.divide(tokensPerUsd, 9, RoundingMode.DOWN)
    // Converts USD to SOL at nine decimals, rounding half up: 0.25 USD at a SOL price of 150 is
    // 0.001666667 SOL. A non-positive price leaves it null.
    val proceedsSol = if (proceedsUsd == null || solPriceUsd.signum() <= 0) null
        else proceedsUsd.divide(solPriceUsd, 9, RoundingMode.HALF_UP)
    // Both proceeds must be strictly positive, so amounts that round to zero cannot be reviewed.
    val valid = sold != null && proceedsUsd != null && proceedsUsd.signum() > 0 &&
        proceedsSol != null && proceedsSol.signum() > 0 && !exceedsHolding
    val ticker = symbol.trim().removePrefix("$").ifBlank { "Token" }
    // Remembered with the values it reads, so BackHandler and the header button get a new lambda
    // whenever processing, reviewing or onClose changes. While processing, back does nothing.
    val back: () -> Unit = remember(processing, onClose, reviewing) {
        {
            when {
                processing -> Unit
                reviewing -> reviewing = false
                else -> onClose()
            }
        }
    }
    BackHandler(onBack = back)
    Column(modifier.fillMaxSize().background(P.background)) {
        Row(
            Modifier.fillMaxWidth().height(rd(74f)).padding(horizontal = rd(22f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(rd(46f)).clip(CircleShape).background(WalletStyle.panel)
                    .clickable(enabled = !processing, role = Role.Button, onClick = back)
                    .semantics { contentDescription = if (reviewing) "Edit sell amount" else "Close token sell" },
                contentAlignment = Alignment.Center
            ) { RefIcon("back", 22f, WalletStyle.white) }
            Spacer(Modifier.width(rd(16f)))
            RefText(if (reviewing) "Review sale" else "Sell token", 20f, WalletStyle.white,
                FontWeight.SemiBold, Modifier.semantics { heading() })
        }
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(bottom = rd(18f))
        ) {
            Spacer(Modifier.height(rd(22f)))
            Row(
                Modifier.fillMaxWidth().padding(horizontal = rd(22f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TokenBuyArtwork(tokenName, ticker, artworkUri)
                Spacer(Modifier.width(rd(13f)))
                Column {
                    RefText(tokenName.ifBlank { ticker }, 19f, WalletStyle.white, FontWeight.SemiBold,
                        maxLines = 1)
                    RefText("$$ticker", 13f, WalletStyle.muted, FontWeight.Medium)
                }
            }
            Spacer(Modifier.height(rd(28f)))
            Column(
                Modifier.fillMaxWidth().padding(horizontal = rd(22f))
                    .clip(RoundedCornerShape(rd(30f))).background(tokenBuyFrame).padding(rd(5f)),
                verticalArrangement = Arrangement.spacedBy(rd(4f))
            ) {
                // The max action is absent in review or with no holding. It writes the
                // three-decimal text of the holding, which resolveCommunityTokenSellAmount maps
                // back to the exact held amount.
                TokenBuyAmountCard(
                    title = "You sell",
                    amount = amountInput,
                    ticker = ticker,
                    icon = { TokenBuyArtwork(tokenName, ticker, artworkUri, 24f) },
                    balance = "Available " + tokenBuyNumber(heldTokens),
                    enabled = true,
                    onMax = if (!reviewing && heldTokens.signum() > 0) {
                        { amountInput = tokenBuyNumber(heldTokens) }
                    } else null,
                    footnote = proceedsUsd?.let { "\u2248 $" + tokenBuyMoney(it) }
                )
                // No artwork URI is passed, so the receive card shows the gradient avatar built
                // from "Solana" with the letter "S".
                TokenBuyAmountCard(
                    title = "You receive",
                    amount = proceedsSol?.let { tokenBuyNumber(it) } ?: "\u2014",
                    ticker = "SOL",
                    icon = { TokenBuyArtwork("Solana", "SOL", null, 24f) },
                    balance = null,
                    enabled = false,
                    footnote = proceedsUsd?.let { "\u2248 $" + tokenBuyMoney(it) }
                )
            }
            // The summary needs both sold and proceedsUsd. It prints sold in plain notation, so a
            // max sale shows every held decimal while the card shows three.
            if (reviewing && sold != null && proceedsUsd != null) {
                Spacer(Modifier.height(rd(15f)))
                Column(Modifier.fillMaxWidth().padding(horizontal = rd(24f))) {
                    RefText("You will sell", 13f, WalletStyle.muted)
                    Spacer(Modifier.height(rd(4f)))
                    RefText(
                        sold.toPlainString() + " " + ticker, 17f, WalletStyle.white,
                        FontWeight.SemiBold, Modifier.fillMaxWidth(), maxLines = 2
                    )
                    RefText("\u2248 $" + tokenBuyMoney(proceedsUsd) + " in SOL", 13f, WalletStyle.muted,
                        modifier = Modifier.fillMaxWidth())
                }
            } else if (exceedsHolding) {
                Spacer(Modifier.height(rd(15f)))
                RefText("Not enough " + ticker, 13f, P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)))
            }
            if (!error.isNullOrBlank()) {
                Spacer(Modifier.height(rd(15f)))
                RefText(error, 13f, P.pink,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = rd(24f)), maxLines = 3)
            }
        }
        Column(Modifier.fillMaxWidth().background(P.background)) {
            val enabled = valid && !processing
            // Labels follow the same priority as the buy button: processing, then review, then the
            // input checks.
            val action = when {
                processing -> "Selling\u2026"
                reviewing -> "Confirm Sale"
                sold == null -> "Enter amount"
                exceedsHolding -> "Not enough " + ticker
                else -> "Review Sale"
            }
            // First tap opens the review, the second one confirms the sale
            val perform: () -> Unit = remember(reviewing, onConfirm, sold, proceedsUsd) {
                {
                    // The lambda is remembered on reviewing, onConfirm, sold and proceedsUsd, so
                    // it is rebuilt with the current figures. In review, a missing value makes the
                    // tap do nothing.
                    if (reviewing) {
                        if (sold != null && proceedsUsd != null) onConfirm(sold, proceedsUsd)
                    } else {
                        reviewing = true
                    }
                }
            }
            Box(
                Modifier.padding(horizontal = rd(22f)).fillMaxWidth().height(rd(53f))
                    .clip(CircleShape).background(if (enabled) P.sellRed else P.chip)
                    .clickable(enabled = enabled, role = Role.Button, onClick = perform)
                    .semantics(mergeDescendants = false) {
                        contentDescription = action
                        if (!enabled) disabled()
                    },
                contentAlignment = Alignment.Center
            ) {
                RefText(action, 18f, if (enabled) P.white else P.muted, FontWeight.Medium)
            }
            if (!reviewing) {
                Spacer(Modifier.height(rd(8f)))
                // Both keypad callbacks are recreated whenever amountInput changes. Backspace
                // falls back to "0" like the buy screen's delete.
                val addKey = remember(amountInput) {
                    { key: String ->
                        amountInput = appendCommunityTokenSellKey(amountInput, key)
                    }
                }
                // Deleting from a max-filled "12.346" gives "12.34", which no longer matches the
                // holding text and is parsed as typed.
                val backspace = remember(amountInput) {
                    { val next = amountInput.dropLast(1); amountInput = if (next.isEmpty()) "0" else next }
                }
                TokenBuyKeypad(addKey, backspace)
            }
            Spacer(Modifier.height(rd(7f)))
        }
    }
}
