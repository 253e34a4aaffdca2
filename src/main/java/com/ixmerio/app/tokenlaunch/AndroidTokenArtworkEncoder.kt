/*
 * Turns a content URI into a JPEG of at most 2 MiB and returns it as Base64 in
 * EncodedTokenArtwork. encode runs on the IO dispatcher. Its decoder header callback rejects bad
 * dimensions or non-image MIME types and sets a target size from fitTokenArtwork. The decoded
 * bitmap is then drawn onto white, and compressJpeg lowers the quality and then the size until the
 * output fits. Cancellation is passed through, and every other failure becomes the exception from
 * invalidTokenArtwork().
 */
package com.ixmerio.app.tokenlaunch

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AndroidTokenArtworkEncoder(private val resolver: ContentResolver) : TokenArtworkEncoder {
    override suspend fun encode(imageUri: String): EncodedTokenArtwork = withContext(Dispatchers.IO) {
        try {
            currentCoroutineContext().ensureActive()
            val uri = Uri.parse(imageUri)
            // Only content-scheme URIs are accepted; any other scheme fails here and is reported
            // as invalid artwork by the catch below.
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) throw IllegalArgumentException()
            // This callback runs on the header before pixels are decoded, so oversized sources are
            // rejected early; area is multiplied as Long because 50,000 × 50,000 would overflow
            // Int, and 20,000 × 20,000 = 400,000,000 is the largest square allowed.
            val decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
                if (
                    info.size.width <= 0 ||
                    info.size.height <= 0 ||
                    info.size.width > 50_000 ||
                    info.size.height > 50_000 ||
                    info.size.width.toLong() * info.size.height.toLong() > 400_000_000L ||
                    !info.mimeType.startsWith("image/")
                ) throw IllegalArgumentException()
                val target = fitTokenArtwork(info.size.width, info.size.height)
                // A software bitmap can be drawn by the Canvas below and read by compress, which
                // hardware bitmaps cannot.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
                decoder.setTargetSize(target.width, target.height)
            }
            currentCoroutineContext().ensureActive()
            // Flatten any transparency onto a white background before JPEG encoding.
            val opaque = Bitmap.createBitmap(decoded.width, decoded.height, Bitmap.Config.ARGB_8888).also { flattened ->
                Canvas(flattened).apply {
                    drawColor(Color.WHITE)
                    drawBitmap(decoded, 0f, 0f, null)
                }
            }
            // createBitmap always returns a new bitmap, so the decoded one is freed here before
            // the memory-heavy compression.
            if (decoded !== opaque) decoded.recycle()
            try {
                EncodedTokenArtwork(Base64.getEncoder().encodeToString(compressJpeg(opaque)))
            } finally {
                opaque.recycle()
            }
        } catch (cancellation: CancellationException) {
            // Rethrown first so the general catch below doesn't turn cancellation into an
            // invalid-artwork error.
            throw cancellation
        } catch (_: Exception) {
            // Scheme, size, decode and compression failures all surface as this single exception.
            throw invalidTokenArtwork()
        }
    }

    // Tries decreasing JPEG qualities; if none fits in 2 MiB, shrinks the bitmap by a quarter and retries.
    private suspend fun compressJpeg(source: Bitmap): ByteArray {
        var current = source
        // The caller's source is never recycled here; owned is set only once current is a scaled
        // copy created by this method.
        var owned = false
        try {
            while (true) {
                // The first quality, from 92 down to 52, whose output is at most 2,097,152 bytes
                // is returned.
                listOf(92, 84, 76, 68, 60, 52).forEach { quality ->
                    coroutineContext.ensureActive()
                    val output = ByteArrayOutputStream(2_097_152)
                    if (!current.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw IllegalStateException()
                    val bytes = output.toByteArray()
                    if (bytes.size <= 2_097_152) return bytes
                }
                val edge = max(current.width, current.height)
                // For example, a longest edge of 2000 gives 1500, and 300 gives 256 after
                // clamping. At 256 next equals edge, so the throw below ends shrinking.
                val next = (edge * 3 / 4).coerceAtLeast(256)
                if (next >= edge) throw IllegalArgumentException()
                // Rounds to the nearest pixel: width 2000 and height 1000 with next 1500 give
                // (1000·1500+1000)/2000 = 750.
                fun scaled(value: Int) = ((value.toLong() * next + edge / 2) / edge).toInt().coerceAtLeast(1)
                val resized = Bitmap.createScaledBitmap(current, scaled(current.width), scaled(current.height), true)
                if (owned) current.recycle()
                current = resized
                owned = true
            }
        } finally {
            // Frees the last scaled copy on return or throw; the returned bytes don't depend on
            // it.
            if (owned) current.recycle()
        }
    }

}
