/*
 * The monitor moves through three states: Loading before any answer, Failed when load and memory
 * can't be had, and Sampling, whose flags parseHostSample sets from each part's exit status.
 */
package app.garrinor.ui.metrics

/** How far the monitor can read its host. */
sealed interface MetricsAvailability {
    /** No answer yet. */
    data object Loading : MetricsAvailability

    /**
     * The host's load and memory can't be read: the connection failed ([detail] says how), or
     * the host has no `/proc` to read them from ([detail] is null).
     */
    data class Failed(val detail: String?) : MetricsAvailability

    /**
     * Samples come in. A part is false when the host has nothing to answer it: no container
     * runtime, no systemd, no log it lets this user read. That is no error.
     */
    data class Sampling(
        val containers: Boolean,
        val services: Boolean,
        val logs: Boolean,
    ) : MetricsAvailability

    /**
     * Because Sampling is a data class, any Sampling with all three flags true equals Live.
     */
    companion object {
        /** Every part answers. */
        val Live: Sampling = Sampling(containers = true, services = true, logs = true)
    }
}
