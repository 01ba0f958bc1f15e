/*
 * Encodes text as a square QR code with ZXing and copies it pixel by pixel into a Compose bitmap.
 */
package com.lorletec.nexdeck.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.awt.Color
import java.awt.image.BufferedImage

/** Gera um QR (preto no branco) como ImageBitmap do Compose, a partir do texto `content`. */
internal fun generateQrBitmap(content: String, sizePx: Int = 360): ImageBitmap {
    // A one-module quiet zone keeps the border thin, and UTF-8 lets non-ASCII text encode.
    val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
    val bits = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
    val img = BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until sizePx) {
        for (x in 0 until sizePx) {
            // Set matrix bits become black pixels and clear bits white.
            img.setRGB(x, y, if (bits[x, y]) Color.BLACK.rgb else Color.WHITE.rgb)
        }
    }
    return img.toComposeImageBitmap()
}
