package app.garrinor.ui.keepalive

/**
 * Receives session lifecycle events so the host platform can keep sessions
 * alive in the background.
 *
 * The bridge never touches SSH itself — it only reports lifecycle events.
 */
interface SessionKeepAliveBridge {
    /** Called when a session has started. */
    fun onSessionStarted(sessionId: String, hostLabel: String)

    /** Called when a session has ended. */
    fun onSessionEnded(sessionId: String)

    /** True when the OS already allows this process to run in the background. */
    fun isOptimizedForKeepAlive(): Boolean = true

    /** Device manufacturer name. */
    val manufacturer: String get() = "Unknown"

    /** True when this bridge can open the vendor's autostart settings panel. */
    fun isKeepAliveConfigSupported(): Boolean = false

    /** Ask the OS for background-survival exemption. Fire-and-forget. */
    fun requestKeepAliveOptimization() {}

    /** Open a vendor screen where the user can whitelist the app. */
    fun openAutostartSettings() {}

    /** Open the app's own details/info page in system settings. */
    fun openAppDetailsSettings() {}
}
