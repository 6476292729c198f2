package app.garrinor.ui.tunnel

import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshTarget

/** Outcome of [resolveTunnelHost]: a reachable target plus the credential that authenticates to it, or why neither can be produced. */
sealed interface TunnelResolution {
    /**
     * The target already carries the resolved jump chain.
     */
    data class Ready(val target: SshTarget, val auth: SshAuth) : TunnelResolution

    /**
     * Holds only the first failure found.
     */
    data class Unavailable(val reason: TunnelUnavailable) : TunnelResolution
}
