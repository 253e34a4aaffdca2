package com.ixmerio.app.screens

import android.content.Context
import com.ixmerio.app.data.MeteoraMarketToken
import com.ixmerio.app.wallet.canonicalSolanaPublicKey
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Base64

// The stored text of the debug community stores (CommunityScannedTokenPurchaseStore and
// CommunityUiActivityStore): one record a line ("\n"), its fields split by "|", free text
// base64url-encoded so it never holds a separator, and "-" for an absent value.

private const val MAX_LOCAL_RECORDS = 256
private const val FUTURE_SLACK_MILLIS = 300_000L

/** Any text as base64url without padding, so it holds none of the stores' separators. */
internal fun encodeScannedPurchaseText(text: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray(Charsets.UTF_8))

internal fun encodeActivityText(text: String): String = encodeScannedPurchaseText(text)

private fun decodeLocalText(field: String): String? =
    runCatching { String(Base64.getUrlDecoder().decode(field), Charsets.UTF_8) }.getOrNull()

private fun validLocalUserId(userId: String): Boolean =
    userId.isNotBlank() && userId.length <= 256 && userId.none { it.isISOControl() }

internal fun validScannedPurchaseUserId(userId: String): Boolean = validLocalUserId(userId)

internal fun validActivityUserId(userId: String): Boolean = validLocalUserId(userId)

/** A positive amount of at most 18 decimals. */
internal fun validScannedPurchaseAmount(amount: BigDecimal): Boolean =
    amount.signum() > 0 && amount.stripTrailingZeros().scale() <= 18

private fun optionalField(value: String?): String = value?.let(::encodeScannedPurchaseText) ?: "-"

private fun optionalText(field: String): String? = if (field == "-") null else decodeLocalText(field)

private fun optionalAmount(field: String): BigDecimal? = if (field == "-") null else field.toBigDecimalOrNull()

private fun validScannedPurchase(purchase: CommunityScannedTokenPurchase): Boolean =
    canonicalSolanaPublicKey(purchase.mintAddress) == purchase.mintAddress &&
        purchase.purchasedAtMillis > 0 &&
        listOfNotNull(purchase.spentSol, purchase.receivedTokens, purchase.spentUsd).all(::validScannedPurchaseAmount)

/** Null for text that is not the stores' own encoding; purchases dated in the future are dropped. */
internal fun decodeCommunityScannedTokenPurchases(raw: String, nowMillis: Long): List<CommunityScannedTokenPurchase>? {
    if (raw.isEmpty()) return emptyList()
    val rows = raw.split('\n')
    if (rows.size > MAX_LOCAL_RECORDS) return null
    return rows.map { row ->
        val fields = row.split('|')
        if (fields.size != 8) return null
        CommunityScannedTokenPurchase(
            mintAddress = fields[0],
            purchasedAtMillis = fields[1].toLongOrNull() ?: return null,
            name = optionalText(fields[2]),
            symbol = optionalText(fields[3]),
            imageUrl = optionalText(fields[4]),
            spentSol = optionalAmount(fields[5]),
            receivedTokens = optionalAmount(fields[6]),
            spentUsd = optionalAmount(fields[7]),
        ).takeIf(::validScannedPurchase) ?: return null
    }.filter { it.purchasedAtMillis <= nowMillis + FUTURE_SLACK_MILLIS }
}

internal fun encodeCommunityScannedTokenPurchases(purchases: List<CommunityScannedTokenPurchase>): String? {
    if (purchases.size > MAX_LOCAL_RECORDS || !purchases.all(::validScannedPurchase)) return null
    return purchases.joinToString("\n") {
        listOf(
            it.mintAddress,
            it.purchasedAtMillis.toString(),
            optionalField(it.name),
            optionalField(it.symbol),
            optionalField(it.imageUrl),
            it.spentSol?.toPlainString() ?: "-",
            it.receivedTokens?.toPlainString() ?: "-",
            it.spentUsd?.toPlainString() ?: "-",
        ).joinToString("|")
    }
}

/**
 * The token added first in the list, or a further buy of a token held: its received tokens and
 * spend are added to the holding's. Null for an invalid mint or amount.
 */
internal fun addCommunityScannedTokenPurchase(
    purchases: List<CommunityScannedTokenPurchase>,
    mintAddress: String,
    metadata: MeteoraMarketToken?,
    nowMillis: Long,
    spentSol: BigDecimal?,
    receivedTokens: BigDecimal?,
    spentUsd: BigDecimal?,
): List<CommunityScannedTokenPurchase>? {
    if (canonicalSolanaPublicKey(mintAddress) != mintAddress) return null
    if (listOfNotNull(spentSol, receivedTokens, spentUsd).any { !validScannedPurchaseAmount(it) }) return null
    fun sum(a: BigDecimal?, b: BigDecimal?) = if (a == null) b else if (b == null) a else a + b
    val existing = purchases.firstOrNull { it.mintAddress == mintAddress }
    val updated = existing?.copy(
        name = existing.name ?: metadata?.name,
        symbol = existing.symbol ?: metadata?.symbol,
        imageUrl = existing.imageUrl ?: metadata?.imageUrl,
        spentSol = sum(existing.spentSol, spentSol),
        receivedTokens = sum(existing.receivedTokens, receivedTokens),
        spentUsd = sum(existing.spentUsd, spentUsd),
    ) ?: CommunityScannedTokenPurchase(
        mintAddress, nowMillis, metadata?.name, metadata?.symbol, metadata?.imageUrl, spentSol, receivedTokens, spentUsd,
    )
    return (listOf(updated) + purchases.filterNot { it.mintAddress == mintAddress }).take(MAX_LOCAL_RECORDS)
}

/**
 * Takes [soldTokens] off a holding, its spend in proportion; a holding sold out leaves the list.
 * Null when the token is not held or fewer tokens are held.
 */
internal fun sellCommunityScannedTokenPurchase(
    purchases: List<CommunityScannedTokenPurchase>,
    mintAddress: String,
    soldTokens: BigDecimal,
): List<CommunityScannedTokenPurchase>? {
    val holding = purchases.firstOrNull { it.mintAddress == mintAddress } ?: return null
    val held = holding.receivedTokens ?: return null
    if (!validScannedPurchaseAmount(soldTokens) || soldTokens > held) return null
    val left = held - soldTokens
    if (left.signum() == 0) return purchases.filterNot { it.mintAddress == mintAddress }
    fun remaining(spent: BigDecimal?) = spent?.multiply(left)?.divide(held, 9, RoundingMode.HALF_UP)?.stripTrailingZeros()
    val kept = holding.copy(receivedTokens = left, spentSol = remaining(holding.spentSol), spentUsd = remaining(holding.spentUsd))
    return purchases.map { if (it.mintAddress == mintAddress) kept else it }
}

internal fun removeCommunityScannedTokenPurchase(
    purchases: List<CommunityScannedTokenPurchase>,
    mintAddress: String,
): List<CommunityScannedTokenPurchase>? = purchases.filterNot { it.mintAddress == mintAddress }

/** What a preview holding cost in USD: its USD spend, or its SOL spend at the preview SOL rate. */
internal fun spxtrPreviewHoldingCostUsd(purchase: CommunityScannedTokenPurchase): BigDecimal? =
    purchase.spentUsd ?: purchase.spentSol?.multiply(PreviewWalletState.SOL_USD_RATE)

private val ACTIVITY_ID_PATTERN = Regex("(mint|buy|sell):[A-Za-z0-9_-]{1,128}")

/** The preview token's entries carry its current symbol, whatever name it had when they were kept. */
internal fun currentPreviewActivity(activity: CommunityUiActivity): CommunityUiActivity =
    if (activity.mintAddress == tokenLaunchUiPreviewResult().mintAddress) {
        activity.copy(symbol = TOKEN_LAUNCH_UI_PREVIEW_SYMBOL)
    } else {
        activity
    }

internal fun validCommunityUiActivity(activity: CommunityUiActivity): Boolean =
    ACTIVITY_ID_PATTERN.matches(activity.id) &&
        activity.id.substringBefore(':') == activity.kind.name.lowercase() &&
        canonicalSolanaPublicKey(activity.mintAddress) == activity.mintAddress &&
        activity.symbol.isNotBlank() && activity.symbol.length <= 32 &&
        activity.occurredAtMillis > 0 &&
        activity.amountUsd?.let(::validScannedPurchaseAmount) != false

internal fun decodeCommunityUiActivity(raw: String, nowMillis: Long): List<CommunityUiActivity>? {
    if (raw.isEmpty()) return emptyList()
    val rows = raw.split('\n')
    if (rows.size > MAX_LOCAL_RECORDS) return null
    return rows.map { row ->
        val fields = row.split('|')
        if (fields.size != 6) return null
        CommunityUiActivity(
            id = fields[0],
            kind = CommunityUiActivityKind.entries.firstOrNull { it.name == fields[1] } ?: return null,
            mintAddress = fields[2],
            symbol = decodeLocalText(fields[3]) ?: return null,
            occurredAtMillis = fields[4].toLongOrNull() ?: return null,
            amountUsd = optionalAmount(fields[5]),
        ).takeIf(::validCommunityUiActivity) ?: return null
    }.filter { it.occurredAtMillis <= nowMillis + FUTURE_SLACK_MILLIS }
}

internal fun encodeCommunityUiActivity(activity: List<CommunityUiActivity>): String? {
    if (activity.size > MAX_LOCAL_RECORDS || !activity.all(::validCommunityUiActivity)) return null
    return activity.joinToString("\n") {
        listOf(
            it.id,
            it.kind.name,
            it.mintAddress,
            encodeActivityText(it.symbol),
            it.occurredAtMillis.toString(),
            it.amountUsd?.toPlainString() ?: "-",
        ).joinToString("|")
    }
}

/** Newest first; an entry already kept under the same id stays as it is. */
internal fun addCommunityUiActivity(activity: List<CommunityUiActivity>, entry: CommunityUiActivity): List<CommunityUiActivity>? {
    if (!validCommunityUiActivity(entry)) return null
    if (activity.any { it.id == entry.id }) return activity
    return (activity + entry).sortedByDescending { it.occurredAtMillis }.take(MAX_LOCAL_RECORDS)
}

internal fun removeCommunityUiActivityForMint(activity: List<CommunityUiActivity>, mintAddress: String): List<CommunityUiActivity>? =
    activity.filterNot { it.mintAddress == mintAddress }

/**
 * Resets the user's preview rehearsal: the preview wallet, the preview SPCXX holding and the
 * prediction ledger of [walletId]. Null when any of them could not be cleared.
 */
internal fun resetPreviewRehearsal(
    context: Context,
    userId: String,
    walletId: String,
    predictionStore: PredictionLedgerStore,
    currentPredictionLedger: PredictionWalletLedger,
): Unit? {
    val wallet = PreviewWalletStore.clear(context, userId)
    val spcxx = PreviewSpcxxHoldingStore.clear(context, userId)
    val ledger = predictionStore.clear(userId, walletId)
    return Unit.takeIf { wallet && spcxx && ledger }
}
