package app.garrinor.ui.known

/**
 * Only two states exist, so every learned key is either verified or changed.
 */
enum class KnownHostStatus {
    /** The presented key matches what we have on file. */
    Verified,

    /** The presented key differs from the learned one. */
    Changed,
}
