/*
 * Contract for turning an image URI into encoded token artwork, suspending.
 */
package com.ixmerio.app.tokenlaunch

internal interface TokenArtworkEncoder {
    suspend fun encode(imageUri: String): EncodedTokenArtwork
}
