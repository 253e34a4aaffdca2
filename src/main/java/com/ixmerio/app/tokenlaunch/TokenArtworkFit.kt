/*
 * Scaled artwork width and height, placed on a square canvas edge.
 */
package com.ixmerio.app.tokenlaunch

internal data class TokenArtworkFit(
    val width: Int,
    val height: Int,
    val canvasEdge: Int,
)
