package com.ixmerio.app.wallet

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * The modules of a QR code, without a quiet zone: size × size, true where a module is dark.
 */
class QrCodeMatrix private constructor(private val bits: BitMatrix) {
    val size: Int get() = bits.width

    operator fun get(x: Int, y: Int): Boolean = bits[x, y]

    companion object {
        fun encode(text: String): QrCodeMatrix = QrCodeMatrix(
            QRCodeWriter().encode(
                text,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
            ),
        )
    }
}
