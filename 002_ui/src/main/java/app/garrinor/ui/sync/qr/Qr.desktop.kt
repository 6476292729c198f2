package app.garrinor.ui.sync.qr

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

/**
 * Матрица QR через zxing-core с уровнем коррекции M. Исключения
 * (некодируемый ввод) → null: вызывающий рисует пустой холст.
 */
internal fun encodeQrMatrix(text: String): QrMatrix? = runCatching {
    val bits = Encoder.encode(text, ErrorCorrectionLevel.M, null).matrix
    val side = bits.width
    // Row-major: index i maps to x = i % side, y = i / side, matching QrMatrix.
    val modules = BooleanArray(side * bits.height) { i ->
        bits.get(i % side, i / side).toInt() == 1
    }
    QrMatrix(side, modules)
}.getOrNull()
