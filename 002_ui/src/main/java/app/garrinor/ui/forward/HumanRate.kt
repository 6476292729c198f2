/*
 * Steps up one unit per factor of 1024 and prints one decimal: 1536 gives 1.5 in the next unit,
 * 1000 stays "1000 B/s", and negative input shows as 0.
 */
package app.garrinor.ui.forward

/** A throughput for the tables and the transfer queue: `512 B/s`, `1.5 KB/s`, `12.0 MB/s`. */
fun humanRate(bytesPerSecond: Long): String {
    var unit = RateUnit.Bytes
    var value = bytesPerSecond.coerceAtLeast(0).toDouble()
    while (value >= 1024 && unit != RateUnit.entries.last()) {
        value /= 1024
        unit = RateUnit.entries[unit.ordinal + 1]
    }
    return if (unit == RateUnit.Bytes) "${value.toLong()} B/s" else String.format(java.util.Locale.ROOT, "%.1f %s/s", value, unit.name)
}
