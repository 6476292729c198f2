package app.garrinor.ui.sync.qr

/** Матрица QR: [modules][y * side + x] = чёрный модуль. */
class QrMatrix(val side: Int, val modules: BooleanArray)
