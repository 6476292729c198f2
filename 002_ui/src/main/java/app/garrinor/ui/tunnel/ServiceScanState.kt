package app.garrinor.ui.tunnel

/** What a scan of the remote's listening services produced, driving its UI. */
sealed interface ServiceScanState {
    /** Before the first scan. */
    data object Idle : ServiceScanState

    /** A scan is running. */
    data object Scanning : ServiceScanState

    /** Scanned; [services] may be empty. */
    data class Ready(val services: List<ListeningService>) : ServiceScanState

    /** The remote doesn't support a scan. */
    data object Unsupported : ServiceScanState

    /**
     * The scan failed; when [reason] is set, its localized text is shown instead of [message].
     */
    data class Failed(val message: String = "", val reason: TunnelUnavailable? = null) : ServiceScanState
}
