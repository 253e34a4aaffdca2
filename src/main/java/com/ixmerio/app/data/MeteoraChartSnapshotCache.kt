/*
 * Stores a small set of price-chart snapshots, one per pool and mint pair, in a single JSON file
 * and reads them back. Anything stale, malformed or out of range is dropped. Reads and writes run
 * on the IO dispatcher under one shared mutex, so within an instance a read never overlaps a
 * write. A write filters and trims the entries, writes them to a temporary file in the same
 * directory, then atomically moves that file over the target. A read caps the bytes it streams and
 * parses entries one by one, so one bad entry is skipped without losing the rest. Any failure
 * other than cancellation gives an empty list or leaves the previous file in place.
 */
package com.ixmerio.app.data

import com.ixmerio.app.wallet.isSolanaPublicKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * The injected clock drives every age check, and validity is checked again on each read, so stored
 * entries expire even if they are never rewritten.
 */
class MeteoraChartSnapshotCache internal constructor(
    directory: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val file = File(directory, "meteora-charts-1d-v1.json")
    // This lock only orders calls on this instance, because each instance owns its own mutex.
    private val mutex = Mutex()

    suspend fun read(): List<CachedMeteoraChart> = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                coroutineContext.ensureActive()
                // A missing file is an ordinary empty cache, not an error.
                if (!file.isFile) return@withLock emptyList()
                val length = file.length()
                // An empty file or one over 1 MiB throws here, and the catch below turns that into
                // an empty list.
                require(length in 1L..MAX_BYTES)
                val output = ByteArrayOutputStream()
                file.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        // This repeats the size cap while streaming, in case the file grew after
                        // length() was read.
                        require(output.size() + count <= MAX_BYTES)
                        output.write(buffer, 0, count)
                    }
                }
                val root = JSONObject(String(output.toByteArray(), Charsets.UTF_8))
                require(root.getInt("schemaVersion") == 1)
                val entries = root.getJSONArray("entries")
                require(entries.length() <= MAX_CHARTS)
                // One timestamp is taken for the whole batch, so every entry is judged against the
                // same instant. When pool and mint repeat, distinctBy keeps the first entry.
                val timestamp = now()
                (0 until entries.length()).mapNotNull { index ->
                    runCatching { parseEntry(entries.getJSONObject(index)) }.getOrNull()
                        ?.takeIf { it.validEntry(timestamp) }
                }.distinctBy { it.poolAddress to it.mintAddress }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine stops, rather than being reported as
                // an empty cache.
                throw error
            } catch (error: Exception) {
                emptyList()
            }
        }
    }

    suspend fun write(entries: List<CachedMeteoraChart>) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                var temporary: File? = null
                try {
                    coroutineContext.ensureActive()
                    val timestamp = now()
                    // Filtering and deduplicating come before take, so the limit of 20 counts only
                    // valid, unique entries. Since validation requires rising timestamps, takeLast
                    // keeps the newest 300 points.
                    val valid = entries.asSequence()
                        .filter { it.validEntry(timestamp) }
                        .distinctBy { it.poolAddress to it.mintAddress }
                        .take(MAX_CHARTS)
                        .map { entry ->
                            entry.copy(chart = MeteoraTokenChart(entry.chart.points.takeLast(MAX_POINTS)))
                        }
                        .toList()
                    val root = JSONObject()
                        .put("schemaVersion", 1)
                        .put("entries", JSONArray().apply { valid.forEach { put(it.toJson()) } })
                    val bytes = root.toString().toByteArray(Charsets.UTF_8)
                    // An oversized payload throws before any file is touched, so the old snapshot
                    // survives.
                    require(bytes.size <= MAX_BYTES)

                    val parent = requireNotNull(file.parentFile)
                    require(parent.isDirectory || parent.mkdirs())
                    // The temporary file sits in the same directory so the move stays on one
                    // filesystem, which ATOMIC_MOVE needs.
                    temporary = File.createTempFile("meteora-charts-", ".tmp", parent)
                    temporary.writeBytes(bytes)
                    coroutineContext.ensureActive()
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Failed writes are ignored; the previous snapshot stays in place.
                } finally {
                    // After a successful move the temporary path no longer exists, so this delete
                    // only cleans up after a failure.
                    temporary?.delete()
                }
            }
        }
    }

    private fun parseEntry(entry: JSONObject): CachedMeteoraChart {
        val encodedPoints = entry.getJSONArray("points")
        require(encodedPoints.length() in 1..MAX_POINTS)
        val points = (0 until encodedPoints.length()).map { index ->
            val pair = encodedPoints.getJSONArray(index)
            require(pair.length() == 2)
            MeteoraTokenChartPoint(
                timestampSeconds = pair.getLong(0),
                priceUsd = BigDecimal(pair.getString(1)),
            )
        }
        return CachedMeteoraChart(
            poolAddress = entry.getString("pool"),
            mintAddress = entry.getString("mint"),
            chart = MeteoraTokenChart(points),
            receivedAtMillis = entry.getLong("receivedAtMillis"),
        )
    }

    private fun CachedMeteoraChart.toJson(): JSONObject {
        val points = JSONArray().apply {
            chart.points.forEach { point ->
                put(JSONArray().put(point.timestampSeconds).put(point.priceUsd.toPlainString()))
            }
        }
        return JSONObject()
            .put("pool", poolAddress)
            .put("mint", mintAddress)
            .put("receivedAtMillis", receivedAtMillis)
            .put("points", points)
    }

    // An entry counts only if it arrived within the last 10 minutes. With now = 1,000,000,000 ms,
    // receivedAt = 999,400,000 gives a difference of exactly 600,000 and is rejected. Each point
    // must also be newer than the one before it, at most two days old, not in the future, and
    // priced above zero with bounded precision and scale.
    private fun CachedMeteoraChart.validEntry(nowMillis: Long): Boolean {
        if (!isSolanaPublicKey(poolAddress) || !isSolanaPublicKey(mintAddress)) return false
        if (receivedAtMillis <= 0 || receivedAtMillis > nowMillis) return false
        if (nowMillis - receivedAtMillis >= MAX_AGE_MILLIS) return false
        val points = chart.points
        if (points.isEmpty()) return false
        val nowSeconds = nowMillis / 1_000
        // Starting at 0 also rejects any first point whose timestamp is zero or negative.
        var previousTimestamp = 0L
        for (point in points) {
            if (point.timestampSeconds <= previousTimestamp ||
                point.timestampSeconds < nowSeconds - MAX_POINT_AGE_SECONDS ||
                point.timestampSeconds > nowSeconds ||
                point.priceUsd.signum() <= 0 ||
                point.priceUsd.precision() > MAX_PRICE_PRECISION ||
                point.priceUsd.scale() !in MIN_PRICE_SCALE..MAX_PRICE_SCALE
            ) return false
            previousTimestamp = point.timestampSeconds
        }
        return true
    }

    private companion object {
        const val MAX_BYTES = 1_048_576
        const val MAX_CHARTS = 20
        const val MAX_POINTS = 300
        const val MAX_AGE_MILLIS = 10 * 60_000L
        const val MAX_POINT_AGE_SECONDS = 2 * 24 * 60 * 60L
        const val MIN_PRICE_SCALE = -20
        const val MAX_PRICE_SCALE = 40
        const val MAX_PRICE_PRECISION = 40
    }
}
