/*
 * Merges a featured live catalog into a full live catalog for the robinhood provider, then works
 * out elapsed-clock receipt times for the result. Featured rows take part only if their symbol is
 * in the featured set and they have a valid deployment identity. Those rows can replace quote or
 * activity data on matching full rows, or be appended when the full catalog lacks them. The merge
 * result carries the touched ids when the featured data came from cache, and the robinhood
 * provider status is adjusted to match.
 */
package com.ixmerio.app.data

import com.ixmerio.core.stock.StockId
import com.ixmerio.core.stock.StockMarketActivity
import com.ixmerio.core.stock.isReferenceDataFresh
import java.time.Instant

/**
 * Used with matches, so the whole address must be 0x followed by exactly 40 hex digits.
 */
private val robinhoodDeploymentAddress = Regex("""0x[0-9a-fA-F]{40}""")
/**
 * Set for membership tests; the list itself still decides the order of appended rows.
 */
private val robinhoodFeaturedSymbolSet = robinhoodFeaturedSymbols.toSet()

/**
 * Returns the full catalog unchanged, with no ids, when featured is null, has no usable rows, or
 * nothing ends up replaced or appended.
 */
internal fun mergeRobinhoodFeaturedCatalog(
    full: LiveCatalog,
    featured: LiveCatalog?,
    featuredCached: Boolean,
    now: Instant,
): RobinhoodCatalogMerge {
    if (featured == null) return RobinhoodCatalogMerge(full, emptySet())
    // Maps stock id to the featured row paired with its deployment identity; if two rows share an
    // id, toMap keeps the last.
    val featuredBySymbol = featured.instruments
        .filter { it.provider == "robinhood" && it.stock.symbol in robinhoodFeaturedSymbolSet }
        .mapNotNull { instrument ->
            instrument.robinhoodDeploymentIdentity()?.let {
                instrument.stock.id to (instrument to it)
            }
        }.toMap()
    if (featuredBySymbol.isEmpty()) return RobinhoodCatalogMerge(full, emptySet())
    val fullRobinhoodStatus = full.providers.firstOrNull { it.id == "robinhood" }
    // False when the robinhood status is missing or is anything but "ok".
    val fullRobinhoodOk = fullRobinhoodStatus?.status == "ok"
    val replacedIds = mutableSetOf<StockId>()
    val presentIds = mutableSetOf<StockId>()
    val presentSymbols = mutableSetOf<String>()
    // Every id is recorded, but symbols only for robinhood rows, so the later append check
    // compares symbols among robinhood rows only.
    val updatedInstruments = full.instruments.map { current ->
        presentIds += current.stock.id
        if (current.provider != "robinhood") return@map current
        presentSymbols += current.stock.symbol
        val (replacement, previousDeployment) = featuredBySymbol[current.stock.id] ?: return@map current
        // A row is only updated when both symbol and deployment identity still match; a changed
        // deployment keeps the full row as it is.
        if (current.stock.symbol != replacement.stock.symbol ||
            current.robinhoodDeploymentIdentity() != previousDeployment) return@map current
        val currentQuoteDeliveredFresh = current.stock.quote.price != null &&
            isReferenceDataFresh(current.quoteReceivedAt, now, 0L)
        val replacementQuoteDeliveredFresh = replacement.stock.quote.price != null &&
            isReferenceDataFresh(replacement.quoteReceivedAt, now, 0L)
        // Newer when the current row has no price, or the replacement is timestamped and the
        // current is not, or its timestamp is strictly later; an untimestamped replacement loses
        // otherwise.
        val replacementQuoteNewer = current.stock.quote.price == null ||
            replacement.quoteReceivedAt?.let { replacement ->
                current.quoteReceivedAt?.let { current -> replacement > current } ?: true
            } ?: false
        // A stale replacement quote can still win as a cached fallback if the full provider is not
        // ok and the current quote is not fresh either.
        val preferReplacementQuote = replacement.stock.quote.price != null &&
            replacementQuoteNewer &&
            (replacementQuoteDeliveredFresh ||
                (featuredCached && !fullRobinhoodOk && !currentQuoteDeliveredFresh))
        val currentActivity = current.stock.activity
        val replacementActivity = replacement.stock.activity
        val replacementActivityAt = replacementActivity?.receivedAt
        val currentActivityAt = currentActivity?.receivedAt
        // The replacement must be fresh, then wins over missing or stale current activity, a
        // strictly earlier one, or an equal-time one lacking a volume field the replacement has.
        val preferReplacementActivity = replacementActivity != null &&
            freshRobinhoodActivity(replacementActivity, now) && (
                currentActivity == null ||
                    !freshRobinhoodActivity(currentActivity, now) ||
                    replacementActivityAt != null && currentActivityAt != null && (
                        replacementActivityAt > currentActivityAt ||
                            replacementActivityAt == currentActivityAt &&
                            ((replacementActivity.volume24h != null && currentActivity.volume24h == null) ||
                                (replacementActivity.netVolume24h != null && currentActivity.netVolume24h == null))
                        )
                )
        if (!preferReplacementQuote && !preferReplacementActivity) return@map current
        replacedIds += current.stock.id
        // Quote, reference, basis and market-state fields all come from one source so they stay
        // consistent; volume24h follows the chosen activity.
        val quoteSource = if (preferReplacementQuote) replacement else current
        val activity = if (preferReplacementActivity) replacementActivity else currentActivity
        current.copy(
            stock = current.stock.copy(
                quote = quoteSource.stock.quote,
                activity = activity,
                robinhoodReference = quoteSource.stock.robinhoodReference,
            ),
            volume24h = activity?.volume24h,
            quoteReceivedAt = quoteSource.quoteReceivedAt,
            quoteBasis = quoteSource.quoteBasis,
            currencyBasis = quoteSource.currencyBasis,
            marketState = quoteSource.marketState,
            marketStateReason = quoteSource.marketStateReason,
        )
    }
    // Featured rows missing from the full catalog are appended in featured-symbol order,
    // unless the same deployment is already listed under another id.
    val appendCandidates = featuredBySymbol.values
        .map { it.first }
        .filter { it.stock.id !in presentIds && it.stock.symbol !in presentSymbols }
    // Deployment identities are only gathered when some row could be appended.
    val presentDeployments = if (appendCandidates.isEmpty()) emptySet<String>() else full.instruments.asSequence()
        .filter { it.provider == "robinhood" }
        .mapNotNull(LiveInstrument::robinhoodDeploymentIdentity)
        .toSet()
    // A candidate is dropped when its deployment identity is already listed in the full catalog
    // under another id.
    val appendCandidatesBySymbol = appendCandidates
        .filter { featuredBySymbol[it.stock.id]?.second !in presentDeployments }
        .groupBy { it.stock.symbol }
    val appendedInstruments = robinhoodFeaturedSymbols.flatMap { symbol ->
        appendCandidatesBySymbol[symbol] ?: emptyList()
    }
    val replacedOrAppendedIds = replacedIds + appendedInstruments.map { it.stock.id }
    if (replacedOrAppendedIds.isEmpty()) return RobinhoodCatalogMerge(full, emptySet())
    // Ids are reported only for cached featured data; live featured data reports none.
    val cachedIds = if (featuredCached) replacedOrAppendedIds else emptySet()
    val featuredRobinhoodStatus = featured.providers.firstOrNull { it.id == "robinhood" }
    // Marks robinhood stale when cached data was used, otherwise takes the featured status if the
    // full one is not ok; no status entry is added if the full catalog has none.
    val providers = full.providers.map { status ->
        if (status.id != "robinhood") return@map status
        if (cachedIds.isNotEmpty()) status.copy(status = "stale")
        else if (!fullRobinhoodOk && featuredRobinhoodStatus != null) featuredRobinhoodStatus
        else status
    }
    return RobinhoodCatalogMerge(
        full.copy(
            instruments = updatedInstruments + appendedInstruments,
            providers = providers,
            receivedAt = maxOf(full.receivedAt, featured.receivedAt),
        ),
        cachedIds,
    )
}

/**
 * Yields a key such as network:4663:lowercased-address:decimals, so addresses differing only in
 * case compare equal; null unless there is exactly one qualifying deployment.
 */
private fun LiveInstrument.robinhoodDeploymentIdentity(): String? =
    if (provider != "robinhood" || !stock.id.value.startsWith("robinhood:")) null
    else stock.deployments.singleOrNull()?.let { deployment ->
        if (deployment.network == "Robinhood Chain" && deployment.chainId == "4663" &&
            deployment.decimals in 0..36 &&
            robinhoodDeploymentAddress.matches(deployment.address)
        ) {
            "${deployment.network}:${deployment.chainId}:${deployment.address.lowercase()}:${deployment.decimals}"
        } else null
    }

/**
 * Null activity gives false through the safe call.
 */
private fun freshRobinhoodActivity(
    activity: StockMarketActivity?,
    now: Instant,
): Boolean = activity?.source == "GeckoTerminal" &&
    activity.scope == "robinhood_chain_token" &&
    activity.currencyCode == "USD" &&
    (activity.volume24h != null || activity.netVolume24h != null) &&
    isReferenceDataFresh(activity.receivedAt, now, 0L) &&
    (activity.updatedAt == null || isReferenceDataFresh(activity.updatedAt, now, 0L))

/**
 * Maps a wall-clock snapshot time onto the elapsed clock: wall now 10000, snapshot 7000, elapsed
 * now 50000 gives 47000; a future snapshot clamps the age to zero.
 */
internal fun robinhoodCatalogReceiptElapsed(
    snapshotAt: Instant,
    wallNowMillis: Long,
    elapsedNowMillis: Long,
): Long = elapsedNowMillis -
    (wallNowMillis - snapshotAt.toEpochMilli()).coerceAtLeast(0L)

/**
 * Takes the featured receipt only when the composite time came from featured data strictly later
 * than the full catalog.
 */
internal fun robinhoodCompositeReceiptElapsed(
    compositeAt: Instant,
    fullAt: Instant,
    fullReceivedElapsed: Long,
    featuredAt: Instant?,
    featuredReceivedElapsed: Long,
): Long = if (
    featuredAt != null &&
    compositeAt == featuredAt &&
    featuredAt > fullAt
) featuredReceivedElapsed else fullReceivedElapsed
