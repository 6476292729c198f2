package app.garrinor.ui.host

// A host row's status; glow tells whether the status dot glows.
internal enum class HostStatus(
    val glow: Boolean,
) {
    On(true),
    Off(false),
    /**
     * Warn does not glow either; only On sets glow.
     */
    Warn(false),
}
