/*
 * Holds Base64 JPEG bytes and checks them on creation: media type, decoded size, JPEG markers and
 * canonical Base64.
 */
package com.ixmerio.app.tokenlaunch

import java.util.Base64

data class EncodedTokenArtwork(val base64: String, val mediaType: String = "image/jpeg") {
    init {
        require(mediaType == "image/jpeg")
        val bytes = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()
        // The minimum of 4 ensures the marker bytes read below exist; the maximum equals
        // compressJpeg's limit.
        require(bytes != null && bytes.size in 4..2_097_152)
        // JPEG start-of-image and end-of-image markers.
        require(
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
                bytes[bytes.lastIndex - 1] == 0xFF.toByte() &&
                bytes.last() == 0xD9.toByte()
        )
        // The input must be exactly the re-encoded form of its bytes.
        require(Base64.getEncoder().encodeToString(bytes) == base64)
    }
}
