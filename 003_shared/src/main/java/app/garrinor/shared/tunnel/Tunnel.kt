/*
 * Describes a saved SSH port forward, stored as a serialised vault record under KIND. The
 * direction says which side listens on bindHost and bindPort, and Dynamic tunnels leave destHost
 * and destPort null.
 */
package app.garrinor.shared.tunnel

import kotlinx.serialization.Serializable

/** Which side listens: here (Local, Dynamic as a SOCKS proxy) or on the server (Remote). */
enum class TunnelDirection { Local, Remote, Dynamic }

/** A saved port forward over the SSH host [hostId]; Dynamic tunnels have no destination. */
@Serializable
data class Tunnel(
    val id: String,
    val label: String,
    val hostId: String,
    val direction: TunnelDirection,
    val bindHost: String,
    val bindPort: Int,
    val destHost: String?,
    val destPort: Int?,
    val autostart: Boolean = false,
) {
    companion object {
        /** The record kind tunnels are stored under in the vault. */
        const val KIND = "tunnel"
    }
}
