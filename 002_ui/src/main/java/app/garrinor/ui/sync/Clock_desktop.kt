package app.garrinor.ui.sync

/** Wall-clock millis — JVM implementation. */
fun nowMillis(): Long = System.currentTimeMillis()
