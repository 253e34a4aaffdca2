package com.ixmerio.app.data

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one-day charts kept for the next start, in `startup-charts-v1.json` under directory. A
 * missing or damaged file reads as no charts.
 */
internal class StartupMarketCache(directory: File) {
    private val file = File(directory, "startup-charts-v1.json")
    private val mutex = Mutex()

    suspend fun read(): List<CachedStartupChart> = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                if (!file.isFile) return@withLock emptyList()
                val charts = JSONObject(file.readText()).getJSONArray("charts")
                (0 until charts.length()).map { index ->
                    val entry = charts.getJSONObject(index)
                    CachedStartupChart(LiveMarketDataParser.chart(entry.getJSONObject("chart")), entry.getLong("receivedAtMillis"))
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                emptyList()
            }
        }
    }

    suspend fun write(charts: List<CachedStartupChart>) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val encoded = JSONObject().put("charts", JSONArray(charts.map {
                    JSONObject().put("chart", LiveMarketDataParser.chartJson(it.chart)).put("receivedAtMillis", it.receivedAtMillis)
                }))
                file.parentFile?.mkdirs()
                val temporary = File(file.parentFile, "${file.name}.tmp")
                temporary.writeText(encoded.toString())
                if (!temporary.renameTo(file)) temporary.delete()
            }
        }
    }
}
