package app.garrinor.ui.vault

/**
 * How an export ended. A failed or cancelled save must not silently report
 * success.
 */
enum class ExportOutcome {
    /** The file was written. */
    Saved,

    /** The user dismissed the chooser; nothing was written. */
    Cancelled,

    /** The chooser failed or the file could not be written. */
    Failed;

    /**
     * Whether the user needs to be told. A cancellation is their own choice.
     */
    val worthReporting: Boolean get() = this == Failed
}
