/*
 * Maps stock symbols to bundled company logo drawables and decodes those logos once on a
 * background daemon thread into a concurrent map. warm must run before bitmap can return anything.
 * Until the thread stores a logo, or if it is skipped for size or a decode error, bitmap returns
 * null. Logos are tried in the map's insertion order, so earlier symbols get the shared byte
 * budget first.
 */
package com.ixmerio.app.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Process
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.ixmerio.app.R
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Company logos decoded once on a background thread.
 *
 * Each decoded bitmap is checked against a per-bitmap and a total byte budget before it is kept.
 */
object StockArtworkCache {
    /**
     * 2L shl 20 is 2 MiB; 127 is likewise 4 MiB.
     */
    private const val MaximumSingleBitmapBytes = 2L shl 20
    private const val MaximumTotalBitmapBytes = 4L shl 20

    private val companyResources = mapOf(
        "MSFT" to R.drawable.stock_robinhood_company_msft,
        "AVGO" to R.drawable.stock_robinhood_company_avgo,
        "TSLA" to R.drawable.stock_robinhood_company_tsla,
        "GOOGL" to R.drawable.stock_robinhood_company_googl,
        "META" to R.drawable.stock_robinhood_company_meta,
        "NFLX" to R.drawable.stock_robinhood_company_nflx,
        "AAPL" to R.drawable.stock_robinhood_company_aapl,
        "NVDA" to R.drawable.stock_robinhood_company_nvda,
        "AMZN" to R.drawable.stock_robinhood_company_amzn,
        "LLY" to R.drawable.stock_robinhood_company_lly,
        "COIN" to R.drawable.stock_robinhood_company_coin,
        "AMD" to R.drawable.stock_robinhood_company_amd,
        "PLTR" to R.drawable.stock_robinhood_company_pltr,
        "ORCL" to R.drawable.stock_robinhood_company_orcl,
        "ADBE" to R.drawable.stock_robinhood_company_adbe,
        "CRM" to R.drawable.stock_robinhood_company_crm,
        "INTC" to R.drawable.stock_robinhood_company_intc,
        "COST" to R.drawable.stock_robinhood_company_cost,
        "TSM" to R.drawable.stock_robinhood_company_tsm,
        "CSCO" to R.drawable.stock_robinhood_company_csco,
    )
    private val started = AtomicBoolean(false)
    /**
     * Keyed by drawable id; written only by the warm thread and read from any thread.
     */
    private val bitmaps = ConcurrentHashMap<Int, ImageBitmap>()

    /**
     * Symbols are upper-cased with Locale.ROOT, so "msft" finds MSFT; an unknown symbol yields 0.
     */
    fun companyResource(symbol: String): Int =
        companyResources[symbol.uppercase(Locale.ROOT)] ?: 0

    fun bitmap(resource: Int): ImageBitmap? = bitmaps[resource]

    fun warm(context: Context) {
        // compareAndSet lets only the first call start the thread; later calls return at once,
        // even while decoding is still running.
        if (!started.compareAndSet(false, true)) return
        // The application context keeps the thread from holding a shorter-lived context such as an
        // Activity.
        val appContext = context.applicationContext
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            var totalRetainedBytes = 0L
            companyResources.values.forEach { resource ->
                try {
                    // A bounds-only decode reads the dimensions without allocating pixels.
                    val bounds = BitmapFactory.Options().apply {
                        inJustDecodeBounds = true
                        inScaled = false
                    }
                    BitmapFactory.decodeResource(appContext.resources, resource, bounds)
                    // Assumes up to 8 bytes per pixel and widens to Long before multiplying. A
                    // 512×512 logo estimates to exactly 2 MiB and passes; 513×512 is skipped.
                    val maximumBitmapBytes = bounds.outWidth.toLong() * bounds.outHeight * 8L
                    if (
                        bounds.outWidth <= 0 ||
                        bounds.outHeight <= 0 ||
                        maximumBitmapBytes > MaximumSingleBitmapBytes ||
                        totalRetainedBytes + maximumBitmapBytes > MaximumTotalBitmapBytes
                    ) {
                        return@forEach
                    }

                    // inScaled = false stops density scaling, so the pixel size matches the bounds
                    // estimate.
                    val options = BitmapFactory.Options().apply { inScaled = false }
                    val bitmap = BitmapFactory.decodeResource(
                        appContext.resources,
                        resource,
                        options,
                    ) ?: return@forEach
                    // The real allocation is checked again, and it is the figure added to the
                    // running total.
                    val retainedBytes = bitmap.allocationByteCount.toLong()
                    if (
                        retainedBytes > MaximumSingleBitmapBytes ||
                        totalRetainedBytes + retainedBytes > MaximumTotalBitmapBytes
                    ) {
                        // Rejected bitmaps are recycled so their pixels are freed right away.
                        bitmap.recycle()
                        return@forEach
                    }
                    bitmap.prepareToDraw()
                    bitmaps[resource] = bitmap.asImageBitmap()
                    totalRetainedBytes += retainedBytes
                } catch (_: RuntimeException) {
                    // A failed decode only skips that logo.
                }
            }
        }, "stock-artwork-warm").apply {
            // As a daemon, the thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }
}
