package app.garrinor.ui.tunnel

/** A service listening on a port. */
data class ListeningService(
    val port: Int,
    val bindAddress: String,
    /** Process label, or null. */
    val process: String?,
)
