package app.garrinor.ui.settings

/**
 * Whether the host is Apple (os.name contains "mac"). Not `remember`ed (no Compose state) so it's
 * callable from non-composable code.
 */
fun isApplePlatform(): Boolean = System.getProperty("os.name")?.lowercase()?.contains("mac") == true
