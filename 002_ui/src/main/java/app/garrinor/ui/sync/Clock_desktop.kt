package app.garrinor.ui.sync

/** Wall-clock millis — JVM implementation of the desktop `actual`. */
actual fun nowMillis(): Long = System.currentTimeMillis()
