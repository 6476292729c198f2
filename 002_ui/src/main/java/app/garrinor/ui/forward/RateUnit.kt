package app.garrinor.ui.forward

/**
 * Declared smallest first, so ordinal and entries order run Bytes, KB, MB.
 */
enum class RateUnit { Bytes, KB, MB }
