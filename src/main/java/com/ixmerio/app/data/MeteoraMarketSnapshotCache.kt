/*
 * Stores up to 20 market token rows in one JSON file inside the given directory and reads them
 * back only while they are under ten minutes old. Both read and write switch to the IO dispatcher
 * and hold the same Mutex, so this instance never reads while it is writing. write checks every
 * row, encodes the rows with a size cap, writes a temporary file next to the target and moves it
 * into place. read parses and checks rows again through parseRow and validateRow. Any failure
 * other than cancellation becomes a null read or a write that returns quietly.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.isSolanaPublicKey
import java.io.File
import java.math.BigDecimal
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MeteoraMarketSnapshotCache internal constructor(
    directory: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val file = File(directory, "meteora-top20-v1.json")
    private val mutex = Mutex()

    internal suspend fun read(): CachedMeteoraMarket? = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                currentCoroutineContext().ensureActive()
                // A missing file, an empty file or one larger than MAX_BYTES counts as a miss
                // before any text is read.
                if (!file.isFile || file.length() !in 1..MAX_BYTES.toLong()) return@withLock null
                val json = JSONObject(file.readText(Charsets.UTF_8))
                require(json.getInt("schemaVersion") == 1)
                val loadedAt = json.getLong("loadedAtMillis")
                // A timestamp ahead of the clock is rejected. For example, loadedAt 1,000,000 with
                // now 1,500,000 gives an age of 500,000 ms, which is under the 600,000 ms limit.
                require(loadedAt > 0L && loadedAt <= now() && now() - loadedAt < MAX_AGE_MILLIS)
                val array = json.getJSONArray("tokens")
                require(array.length() in 1..20)
                val tokens = (0 until array.length()).map { parseRow(array.getJSONObject(it)) }
                // Repeated mint addresses invalidate the whole file instead of being dropped.
                require(tokens.map(MeteoraMarketToken::mintAddress).distinct().size == tokens.size)
                CachedMeteoraMarket(tokens, loadedAt)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        }
    }

    internal suspend fun write(
        tokens: List<MeteoraMarketToken>,
        loadedAtMillis: Long,
    ): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            var temporary: File? = null
            try {
                currentCoroutineContext().ensureActive()
                require(loadedAtMillis > 0L && loadedAtMillis <= now())
                require(tokens.size in 1..20)
                require(tokens.map(MeteoraMarketToken::mintAddress).distinct().size == tokens.size)
                val array = JSONArray().also { rows -> tokens.forEach { rows.put(serializeRow(it)) } }
                val encoded = JSONObject()
                    .put("schemaVersion", 1)
                    .put("loadedAtMillis", loadedAtMillis)
                    .put("tokens", array)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                // The limit applies to the encoded bytes, matching the length check in read, so
                // read never rejects a file written here for its size.
                require(encoded.size <= MAX_BYTES)
                val parent = requireNotNull(file.parentFile)
                require(parent.isDirectory || parent.mkdirs())
                // The temporary file sits in the target's own directory, so the move stays on one
                // file system, where an atomic rename is possible.
                temporary = File.createTempFile("meteora-top20-", ".tmp", parent)
                temporary.writeBytes(encoded)
                // If cancellation lands here, the existing cache file is left unchanged, and
                // finally removes the temporary file.
                currentCoroutineContext().ensureActive()
                // Prefer an atomic replace; fall back to a plain replace where unsupported.
                try {
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            } finally {
                // After a successful move the temporary path no longer exists and delete does
                // nothing. After a failure it removes the leftover file.
                temporary?.delete()
            }
        }
    }

    private fun serializeRow(row: MeteoraMarketToken): JSONObject {
        validateRow(row)
        return JSONObject()
            .put("mint", row.mintAddress)
            .put("pool", row.poolAddress)
            .put("name", row.name)
            .put("symbol", row.symbol)
            .put("price", row.priceUsd?.toPlainString() ?: JSONObject.NULL)
            .put("volume24h", row.volume24hUsd?.toPlainString() ?: JSONObject.NULL)
            .put("image", row.imageUrl ?: JSONObject.NULL)
            .put("change24h", row.change24hPercent?.toPlainString() ?: JSONObject.NULL)
            .put("marketCap", row.marketCapUsd?.toPlainString() ?: JSONObject.NULL)
            .put("liquidity", row.liquidityUsd?.toPlainString() ?: JSONObject.NULL)
    }

    private fun parseRow(json: JSONObject): MeteoraMarketToken {
        val row = MeteoraMarketToken(
            mintAddress = json.getString("mint"),
            poolAddress = json.getString("pool"),
            name = json.getString("name"),
            symbol = json.getString("symbol"),
            priceUsd = json.cachedDecimal("price"),
            volume24hUsd = json.cachedDecimal("volume24h"),
            imageUrl = json.optString("image").takeIf { it.isNotEmpty() && it != "null" },
            change24hPercent = json.cachedDecimal("change24h"),
            marketCapUsd = json.cachedDecimal("marketCap"),
            liquidityUsd = json.cachedDecimal("liquidity"),
        )
        // Parsed rows pass the same checks as written ones, so one bad row makes the whole read
        // return null.
        validateRow(row)
        return row
    }

    private fun validateRow(row: MeteoraMarketToken) {
        require(isSolanaPublicKey(row.mintAddress) && isSolanaPublicKey(row.poolAddress))
        require(row.name.length in 1..64 && row.symbol.length in 1..16)
        // The URL is kept only if safeTokenImageUrl returns it unchanged.
        require(row.imageUrl == null || safeTokenImageUrl(row.imageUrl) == row.imageUrl)
        require(
            listOfNotNull(row.priceUsd, row.volume24hUsd, row.change24hPercent, row.marketCapUsd, row.liquidityUsd)
                .all { it.precision() <= 40 && it.scale() in -20..40 }
        )
        require(
            listOfNotNull(row.priceUsd, row.volume24hUsd, row.marketCapUsd, row.liquidityUsd)
                .all { it.signum() > 0 }
        )
    }

    /**
     * Text that is not a number makes the BigDecimal constructor throw, which fails the read.
     */
    private fun JSONObject.cachedDecimal(key: String): BigDecimal? = if (isNull(key)) null
    else BigDecimal(getString(key))

    private companion object {
        const val MAX_BYTES = 64 * 1024
        val MAX_AGE_MILLIS = TimeUnit.MINUTES.toMillis(10)
    }
}
