/*
 * Paints a QR code on a Compose canvas: the text is encoded into a module matrix, then each dark
 * module is drawn as a square inside a four-module margin. Without a matrix, only the light
 * background remains.
 */
package app.garrinor.ui.sync.qr

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color

/**
 * Рисует [text] как монохромный QR. Исключения кодировщика ([encodeQrMatrix])
 * проглатываются в null; некодируемый ввод рисуется пустым холстом.
 */
@Composable
fun QrImage(
    text: String,
    modifier: Modifier = Modifier,
    dark: Color = Color(0xFF07141E),
    light: Color = Color(0xFFF4F8FA),
) {
    // Keyed on text, so encoding reruns only when the text changes.
    val matrix = remember(text) { encodeQrMatrix(text) }
    Canvas(modifier) {
        drawRect(light)
        matrix?.let {
            if (it.side == 0) return@Canvas
            val quiet = 4 // тихая зона по стандарту QR — обязательна для сканеров
            // Matrix plus margins must fit the shorter edge; for example, side 21 on 290 px gives
            // 290 / 29 = 10 px per module.
            val cell = size.minDimension / (it.side + quiet * 2)
            for (y in 0 until it.side) {
                for (x in 0 until it.side) {
                    // Row-major lookup, matching QrMatrix.
                    if (it.modules[y * it.side + x]) {
                        drawRect(
                            color = dark,
                            topLeft = Offset((x + quiet) * cell, (y + quiet) * cell),
                            size = Size(cell, cell),
                        )
                    }
                }
            }
        }
    }
}
