/*
 * Renders a string as a QR code in Compose. ZXing encodes the text into a bit matrix once per
 * distinct content, and a Canvas draws each set module as a black square on a white rounded card.
 * The card's side length defaults to 62% of the shorter screen dimension, capped at 380 dp.
 */
package de.mireria.iptvplayer.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.floor

/**
 * Default size example: a 360×640 dp screen gives 360 × 0.62 = 223.2 dp, while a shorter side of
 * 800 dp gives 496 dp, which is capped to 380 dp.
 */
@Composable
fun QrCode(
    inhalt: String,
    modifier: Modifier = Modifier,
    kantenlaenge: Dp = LocalConfiguration.current.let { konfiguration ->
        (
            minOf(
                konfiguration.screenHeightDp,
                konfiguration.screenWidthDp,
            ) * 0.62f
        ).dp
    }.coerceAtMost(380.dp),
) {
    // Keyed on inhalt, so encoding reruns only when the text changes. Any encoding failure yields
    // null, and the composable returns without drawing anything.
    val matrix = remember(inhalt) {
        runCatching {
            // Requesting 1×1 with margin 0 makes ZXing return the matrix at one bit per module, so
            // all scaling happens in the Canvas.
            QRCodeWriter().encode(
                inhalt,
                BarcodeFormat.QR_CODE,
                1,
                1,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                    EncodeHintType.MARGIN to 0,
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                ),
            )
        }.getOrNull()
    } ?: return

    Box(
        modifier = modifier
            .size(kantenlaenge)
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Subtracts the 12 dp padding on both sides so the canvas fills the card's inner area.
        Canvas(modifier = Modifier.size(kantenlaenge - 24.dp)) {
            // Whole-pixel cell size; skip drawing if the canvas is too small for one pixel per cell
            val module = floor(size.minDimension / matrix.width).also {
                if (it < 1f) return@Canvas
            }
            // Centers the code inside the canvas
            val versatz = (size.minDimension - module * matrix.width) / 2f
            // With a 210 px canvas and a 25-module matrix, module is floor(8.4) = 8 px and the
            // offset is (210 − 200) / 2 = 5 px on both axes.
            for (zeile in 0 until matrix.height) {
                for (spalte in 0 until matrix.width) {
                    // BitMatrix.get takes the column (x) first, then the row (y).
                    if (matrix.get(spalte, zeile)) {
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(
                                versatz + spalte * module,
                                versatz + zeile * module,
                            ),
                            size = Size(module, module),
                        )
                    }
                }
            }
        }
    }
}
