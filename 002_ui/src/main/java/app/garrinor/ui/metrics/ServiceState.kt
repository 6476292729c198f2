/*
 * Maps systemd's ACTIVE word onto four states, and any unknown word goes to Other.
 */
package app.garrinor.ui.metrics

/** A service's state as systemd's ACTIVE column tells it. */
enum class ServiceState {
    /** `active` or `reloading`. */
    Active,

    /**
     * Only the exact word "failed" maps here.
     */
    Failed,

    /** `inactive` or `deactivating`. */
    Inactive,

    /** Anything else, such as `activating` while it restarts. */
    Other,
    ;

    companion object {
        /** The state for systemd's ACTIVE word. */
        fun of(active: String): ServiceState = when (active) {
            "active", "reloading" -> Active
            "failed" -> Failed
            "inactive", "deactivating" -> Inactive
            else -> Other
        }
    }
}
