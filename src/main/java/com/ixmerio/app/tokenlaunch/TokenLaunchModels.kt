/*
 * Defines fixed launch constants and string validators for identities, UUIDs, SOL amounts and
 * public metadata or HTTPS URIs. Each validator returns false rather than throwing on malformed
 * input.
 */
package com.ixmerio.app.tokenlaunch

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URI
import java.util.Locale
import java.util.UUID

const val TOKEN_LAUNCH_NETWORK = "SOLANA_MAINNET"

const val METEORA_DBC_PROGRAM_ID =
    "dbcij3LWUppWqq96dh6gJWwBifmcGfLSB5D4DuSMaqN"

const val WRAPPED_SOL_MINT =
    "So11111111111111111111111111111111111111112"

const val TOKEN_LAUNCH_DECIMALS = 6
const val TOKEN_LAUNCH_AUTHORITY = "IMMUTABLE"
const val TOKEN_LAUNCH_MIGRATION_TARGET = "METEORA_DAMM_V2"

const val MINIMUM_LAUNCH_BALANCE_LAMPORTS =
    50_000_000L

const val MAXIMUM_LAUNCH_DEBIT_LAMPORTS =
    50_000_000L

private val MINIMUM_MIGRATION_SOL = BigDecimal("0.01")
private val MAXIMUM_MIGRATION_SOL = BigDecimal("10000")
/**
 * Rejects leading zeros and allows up to nine fraction digits, which is lamport precision.
 */
private val SOL_AMOUNT = Regex("(?:0|[1-9][0-9]*)(?:\\.[0-9]{1,9})?")

internal val MINIMUM_TOKEN_SUPPLY = BigInteger("1000000")
internal val MAXIMUM_TOKEN_SUPPLY = BigInteger("1000000000000")

fun mainnetTokenExplorerUrl(mintAddress: String): String =
    "https://solscan.io/token/$mintAddress"

fun safeIdentity(value: String, maximum: Int): Boolean =
    value.isNotEmpty() &&
        value.length <= maximum &&
        value.none { it.isWhitespace() || it.isISOControl() }

/**
 * The round-trip comparison rejects loose forms that UUID.fromString accepts, such as "1-2-3-4-5",
 * which prints back zero-padded.
 */
fun isUuid(value: String): Boolean =
    runCatching { UUID.fromString(value).toString().equals(value, ignoreCase = true) }
        .getOrDefault(false)

/**
 * For example, "0.01" and "10000" pass; "00.5" fails the pattern, and "0.005" fails the range.
 */
internal fun canonicalSolAmount(value: String): Boolean {
    if (!SOL_AMOUNT.matches(value)) return false
    val amount = runCatching { BigDecimal(value) }.getOrNull() ?: return false
    return amount >= MINIMUM_MIGRATION_SOL &&
        amount <= MAXIMUM_MIGRATION_SOL
}

/**
 * IPFS URIs need an identifier of at least 32 alphanumerics, with an optional path.
 */
fun isPublicTokenMetadataUri(value: String): Boolean =
    value.length in 12..200 &&
        value.none(Char::isISOControl) &&
        (value.matches(Regex("ipfs://[A-Za-z0-9]{32,}(?:/[A-Za-z0-9._~!$&'()*+,;=:@%/-]*)?")) ||
            isPublicTokenHttpsUrl(value))

fun isPublicTokenHttpsUrl(value: String): Boolean =
    value.length in 12..200 &&
        value == value.trim() &&
        value.none { it.isWhitespace() || it.isISOControl() } &&
        runCatching {
            val uri = URI(value)
            // A URI with no parsable host makes the whole check false.
            val host = uri.host ?: return false
            val lower = host.lowercase(Locale.US)
            val labels = lower.split('.')
            uri.scheme.equals("https", ignoreCase = true) &&
                !uri.isOpaque &&
                uri.userInfo == null &&
                uri.port == -1 &&
                lower.length <= 253 &&
                labels.size >= 2 &&
                labels.all { label ->
                    label.length in 1..63 &&
                        label.matches(Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?"))
                } &&
                labels.last().any { it in 'a'..'z' }
        }.getOrDefault(false)
