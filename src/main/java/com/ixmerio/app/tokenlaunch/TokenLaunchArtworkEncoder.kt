/*
 * Sizes token artwork onto a square canvas and builds the retryable invalid-request error for
 * artwork that cannot be prepared.
 */
package com.ixmerio.app.tokenlaunch

internal const val MAX_TOKEN_ARTWORK_BYTES = 2 * 1024 * 1024
private const val MIN_TOKEN_ARTWORK_EDGE = 256
private const val TOKEN_ARTWORK_EDGE = 1_024

/** Scales the image to fit a square canvas of at most TOKEN_ARTWORK_EDGE and never upscales beyond 1x. */
internal fun fitTokenArtwork(width: Int, height: Int): TokenArtworkFit {
    require(width > 0 && height > 0)
    val sourceEdge = maxOf(width, height)
    val edge = minOf(sourceEdge, TOKEN_ARTWORK_EDGE)
    return TokenArtworkFit(
        width = width.scaledToCanvas(edge, sourceEdge),
        height = height.scaledToCanvas(edge, sourceEdge),
        canvasEdge = edge,
    )
}

/**
 * Rounds to nearest by adding half the source edge before dividing, in Long to avoid overflow;
 * 3000x1500 gives edge 1024, width 1024 and height (1500*1024+1500)/3000 = 512, while
 * coerceAtLeast(1) keeps very thin images from reaching zero.
 */
private fun Int.scaledToCanvas(canvasEdge: Int, sourceEdge: Int): Int =
    (((toLong() * canvasEdge) + (sourceEdge / 2L)) / sourceEdge).toInt()
        .coerceAtLeast(1)

internal fun invalidTokenArtwork(): TokenLaunchException =
    TokenLaunchException(
        code = TokenLaunchFailureCode.INVALID_REQUEST,
        userMessage = "That image couldn't be prepared. Choose another image and try again.",
        retryable = true,
    )
