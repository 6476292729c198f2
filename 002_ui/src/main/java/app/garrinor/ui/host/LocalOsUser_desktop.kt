package app.garrinor.ui.host

/**
 * Callers get null rather than an empty or whitespace-only name.
 */
internal fun localOsUserName(): String? =
    // A blank `user.name` is treated the same as an absent one.
    System.getProperty("user.name")?.takeIf { it.isNotBlank() }
