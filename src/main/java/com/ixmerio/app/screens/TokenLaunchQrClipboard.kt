/*
 * Renders a QrCodeMatrix into a 768-pixel square bitmap with round data dots, fully rounded finder
 * rings and a black-tinted logo in a cleared centre square, then copies the image to the clipboard
 * as a content URI. copyTokenLaunchQrCode does the file work on Dispatchers.IO. It calls
 * renderTokenLaunchQrBitmap, writes the result as PNG into a temp file under the app cache,
 * recycles the bitmap, and turns the file into a FileProvider URI. The clipboard is set only after
 * that block returns, so a failure while preparing, rendering or saving propagates to the caller
 * and leaves the clipboard unchanged.
 */
package com.ixmerio.app.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ixmerio.app.R
import com.ixmerio.app.wallet.QrCodeMatrix
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyTokenLaunchQrCode(
    context: Context,
    matrix: QrCodeMatrix
) {
    // Disk writes and bitmap encoding run off the caller's thread; the block's last expression,
    // the content URI, becomes contentUri.
    val contentUri = withContext(Dispatchers.IO) {
        val cacheDirectory = File(context.cacheDir, "token_qr")
        // Reuses the directory if it exists, else creates it; if both fail, check throws
        // IllegalStateException with this message.
        check(cacheDirectory.exists() || cacheDirectory.mkdirs()) {
            "Unable to prepare the QR image."
        }
        // createTempFile inserts a unique part between prefix and suffix, so repeated copies never
        // overwrite an earlier image that a clipboard consumer may still be reading.
        val file = File.createTempFile("eleven-token-qr-", ".png", cacheDirectory)
        val bitmap = renderTokenLaunchQrBitmap(context, matrix)
        try {
            FileOutputStream(file).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    "Unable to save the QR image."
                }
            }
        } catch (error: Throwable) {
            // A failure while opening or compressing deletes the partial file before rethrowing,
            // so only complete PNGs stay in the cache directory.
            file.delete()
            throw error
        } finally {
            // Runs on both success and failure; once compressed, the bitmap's pixels are no longer
            // needed.
            bitmap.recycle()
        }
        // The authority is packageName plus ".token-qr". FileProvider requires a provider declared
        // with that authority whose paths cover cache/token_qr, otherwise getUriForFile throws
        // IllegalArgumentException.
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.token-qr",
            file
        )
    }
    // This runs back on the caller's dispatcher. ClipData.newUri uses the content resolver to
    // attach the URI's MIME type to the clip.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(
        ClipData.newUri(context.contentResolver, "Token QR code", contentUri)
    )
}

internal fun renderTokenLaunchQrBitmap(
    context: Context,
    matrix: QrCodeMatrix
): Bitmap {
    // Layout is in module units with a 4-module quiet zone on every side, so a 41-module matrix
    // spans 49 units and cellSize is 768 / 49 ≈ 15.67 pixels.
    val imageSize = 768
    val quietZone = 4
    val cellSize = imageSize.toFloat() / (matrix.size + quietZone * 2)
    // mutate gives this drawable its own state, so tinting it black does not change the logo
    // elsewhere; requireNotNull throws if the resource cannot be loaded.
    val logo = requireNotNull(
        ContextCompat.getDrawable(context, R.drawable.eleven_in_app_logo)
    ).mutate().apply { setTint(AndroidColor.BLACK) }
    val bitmap = Bitmap.createBitmap(
        imageSize,
        imageSize,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    canvas.drawColor(AndroidColor.WHITE)

    val modulePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.BLACK
    }
    val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.WHITE
    }

    for (y in 0 until matrix.size) {
        for (x in 0 until matrix.size) {
            // Finder patterns are drawn separately below as rounded squares.
            val inFinderRegion = x < 7 && y < 7 ||
                x >= matrix.size - 7 && y < 7 ||
                x < 7 && y >= matrix.size - 7
            // Skips light modules and the three 7x7 corner regions (top-left, top-right and
            // bottom-left), which are redrawn whole after this loop.
            if (!matrix.get(x, y) || inFinderRegion) continue

            val left = (x + quietZone) * cellSize
            val top = (y + quietZone) * cellSize
            val timingX = x == 6
            val timingY = y == 6
            val inLogoReservation = x in 32 until 37 && y in 32 until 37
            // Row 6, column 6 and the 5x5 block at cells 32 to 36 are drawn as full squares; every
            // other dark module becomes a dot.
            if (timingX || timingY || inLogoReservation) {
                canvas.drawRect(
                    left,
                    top,
                    left + cellSize,
                    top + cellSize,
                    modulePaint
                )
            } else {
                // A radius of 0.47 of a cell leaves a small gap between neighbouring dots.
                canvas.drawCircle(
                    left + cellSize * 0.5f,
                    top + cellSize * 0.5f,
                    cellSize * 0.47f,
                    modulePaint
                )
            }
        }
    }

    // Each finder pattern is drawn as three nested shapes of 7, 5 and 3 modules. Each shape's
    // corner radius is half its side, so it renders fully rounded: dark, then light inset by one
    // module, then dark inset by two.
    for ((originX, originY) in listOf(
        0 to 0,
        matrix.size - 7 to 0,
        0 to matrix.size - 7
    )) {
        val left = (originX + quietZone) * cellSize
        val top = (originY + quietZone) * cellSize
        canvas.drawRoundRect(
            left,
            top,
            left + 7f * cellSize,
            top + 7f * cellSize,
            3.5f * cellSize,
            3.5f * cellSize,
            modulePaint
        )
        canvas.drawRoundRect(
            left + cellSize,
            top + cellSize,
            left + 6f * cellSize,
            top + 6f * cellSize,
            2.5f * cellSize,
            2.5f * cellSize,
            clearPaint
        )
        canvas.drawRoundRect(
            left + 2f * cellSize,
            top + 2f * cellSize,
            left + 5f * cellSize,
            top + 5f * cellSize,
            1.5f * cellSize,
            1.5f * cellSize,
            modulePaint
        )
    }

    // Paints a white square 16.5% of the image wide (about 127 pixels) at the centre, over any
    // dots already drawn there, as a backing for the logo.
    val mark = imageSize * 0.165f
    canvas.drawRect(
        imageSize / 2f - mark / 2f,
        imageSize / 2f - mark / 2f,
        imageSize / 2f + mark / 2f,
        imageSize / 2f + mark / 2f,
        clearPaint
    )
    // The logo is 12.4% of the image wide (about 95 pixels) and centred; its bounds are truncated
    // to whole pixels, giving 336 to 431 on each axis.
    val logoSize = imageSize * 0.124f
    val logoLeft = imageSize / 2f - logoSize / 2f
    val logoTop = imageSize / 2f - logoSize / 2f
    logo.setBounds(
        logoLeft.toInt(),
        logoTop.toInt(),
        (logoSize / 2f + imageSize / 2f).toInt(),
        (logoSize / 2f + imageSize / 2f).toInt()
    )
    logo.draw(canvas)
    return bitmap
}
