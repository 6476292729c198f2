/*
 * Turns raw tunnel form text into a validated draft, maps a stored tunnel back into a draft for
 * editing, and resolves a tunnel's host into an SSH target plus auth. Draft building returns null
 * at the first invalid field. Host resolution stops at the first missing piece with a specific
 * reason.
 */
package app.garrinor.ui.tunnel

import app.garrinor.shared.host.Host
import app.garrinor.shared.tunnel.Tunnel
import app.garrinor.shared.tunnel.TunnelDirection
import app.garrinor.shared.vault.Credential
import app.garrinor.ui.connection.JumpChainResolution
import app.garrinor.ui.connection.resolveJumpChain
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.connection.toTarget

// ensures "0" can still be used for picking random ephemeral ports; a destination
// port is a concrete remote service and must be a real value (1..65_535).
private fun parsePort(value: String, min: Int): Int? =
    value.trim().toIntOrNull()?.takeIf { it in min..65_535 }

fun buildTunnelDraft(
    id: String?,
    label: String,
    hostId: String?,
    direction: TunnelDirection,
    bindHost: String,
    bindPort: String,
    destHost: String,
    destPort: String,
): TunnelDraft? {
    // A `return null` inside `ifEmpty` exits `buildTunnelDraft` itself, not just the lambda.
    val trimmedLabel = label.trim().ifEmpty { return null }
    val resolvedHostId = hostId?.takeIf { it.isNotBlank() } ?: return null
    // The bind port may be 0, but a destination port may not: "0" gives 0 here and null at the
    // destination check, and " 8080 " gives 8080 in both.
    val parsedBindPort = parsePort(bindPort, min = 0) ?: return null
    // A blank bind host falls back to loopback.
    val resolvedBindHost = bindHost.trim().ifEmpty { "127.0.0.1" }

    return when (direction) {
        // Dynamic tunnels drop any filled-in destination fields instead of validating them.
        TunnelDirection.Dynamic -> TunnelDraft(
            id = id,
            label = trimmedLabel,
            hostId = resolvedHostId,
            direction = direction,
            bindHost = resolvedBindHost,
            bindPort = parsedBindPort,
            destHost = null,
            destPort = null,
        )

        TunnelDirection.Local, TunnelDirection.Remote -> {
            val resolvedDestHost = destHost.trim().ifEmpty { return null }
            val parsedDestPort = parsePort(destPort, min = 1) ?: return null
            TunnelDraft(
                id = id,
                label = trimmedLabel,
                hostId = resolvedHostId,
                direction = direction,
                bindHost = resolvedBindHost,
                bindPort = parsedBindPort,
                destHost = resolvedDestHost,
                destPort = parsedDestPort,
            )
        }
    }
}

/**
 * Unlike `buildTunnelDraft`, this copies `autostart`, so edits start from the stored value.
 */
fun Tunnel.toDraft() = TunnelDraft(
    id = id,
    label = label,
    hostId = hostId,
    direction = direction,
    bindHost = bindHost,
    bindPort = bindPort,
    destHost = destHost,
    destPort = destPort,
    autostart = autostart,
)

fun resolveTunnelHost(
    hostId: String,
    findHost: (String) -> Host?,
    findCredential: (String) -> Credential?,
): TunnelResolution {
    val host = findHost(hostId) ?: return TunnelResolution.Unavailable(TunnelUnavailable.HostNotFound)
    // A host with no `credentialId` and one whose credential lookup fails both yield
    // `NoCredential`.
    val credential = host.credentialId?.let(findCredential)
        ?: return TunnelResolution.Unavailable(TunnelUnavailable.NoCredential)
    // The credential is checked before the jump chain, so a host lacking both reports
    // `NoCredential`.
    return when (val chain: JumpChainResolution = resolveJumpChain(host, findHost, findCredential)) {
        is JumpChainResolution.Resolved ->
            TunnelResolution.Ready(toTarget(host, chain.jump), credential.toSshAuth())
        is JumpChainResolution.Unavailable ->
            TunnelResolution.Unavailable(TunnelUnavailable.Jump(chain.problem))
    }
}
