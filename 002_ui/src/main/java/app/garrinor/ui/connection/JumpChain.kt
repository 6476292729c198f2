/*
 * Walks a host's chain of jump hosts by id and builds the nested SshJump that an SSH target
 * connects through. Each hop must exist, use SSH auth and have a saved credential. The first hop
 * that fails stops the walk with a typed reason, and so does any id seen twice. Only a complete
 * chain comes back as Resolved.
 */
package app.garrinor.ui.connection

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.shared.vault.Credential

/** A host's jump chain, ready to connect through, or why it can't be had. */
sealed interface JumpChainResolution {
    /** [jump] is the last hop before the host, null when it has no jump host. */
    data class Resolved(val jump: SshJump?) : JumpChainResolution

    data class Unavailable(val problem: JumpChainProblem) : JumpChainResolution
}

/** Why a jump chain can't be built; the session is never opened without its jump hosts. */
sealed interface JumpChainProblem {
    /** A jump host named by the chain no longer exists. */
    data class HostNotFound(val hostId: String) : JumpChainProblem

    /** A jump host has no saved credential to log in with. */
    data class NoCredential(val hostLabel: String) : JumpChainProblem

    /** A jump host is not reached over SSH. */
    data class NotSsh(val hostLabel: String) : JumpChainProblem

    /** The chain comes back to a host already on it. */
    data object Cycle : JumpChainProblem
}

/** [host]'s jump chain, its hosts and their credentials looked up by id. */
fun resolveJumpChain(
    host: Host,
    findHost: (String) -> Host?,
    findCredential: (String) -> Credential?,
): JumpChainResolution = resolveJumpChain(host.jumpHostId, host.id, findHost, findCredential)

/**
 * The chain that starts at the jump host [jumpHostId] (none when null), for a host whose own id is
 * [excludeHostId] (null while it is not saved yet): it may not appear on its own chain.
 */
fun resolveJumpChain(
    jumpHostId: String?,
    excludeHostId: String? = null,
    findHost: (String) -> Host?,
    findCredential: (String) -> Credential?,
): JumpChainResolution {
    val seen = HashSet<String>()
    // Seeding the set with the host's own id makes a chain that leads back to the host report
    // Cycle.
    excludeHostId?.let(seen::add)
    // Collected from the hop next to the host outwards.
    val hops = ArrayList<Pair<Host, SshAuth>>()
    // A blank jump id counts as no jump host, here and for every later hop.
    var id = jumpHostId?.takeIf { it.isNotBlank() }
    while (id != null) {
        // add returns false for an id already on the chain; this check comes before the lookup, so
        // a repeated id is reported as Cycle.
        if (!seen.add(id)) return JumpChainResolution.Unavailable(JumpChainProblem.Cycle)
        val hop = findHost(id) ?: return JumpChainResolution.Unavailable(JumpChainProblem.HostNotFound(id))
        if (!hop.connectionType.usesSshAuth) {
            return JumpChainResolution.Unavailable(JumpChainProblem.NotSsh(hop.label))
        }
        val credential = hop.credentialId?.let(findCredential)
            ?: return JumpChainResolution.Unavailable(JumpChainProblem.NoCredential(hop.label))
        hops += hop to credential.toSshAuth()
        id = hop.jumpHostId?.takeIf { it.isNotBlank() }
    }
    // Each hop is reached through the one after it on the list.
    var jump: SshJump? = null
    // Built from the outermost hop inwards: for host H via A via B, hops is [A, B], so B becomes
    // SshJump(toTarget(B, null), authB) first and A then wraps it, leaving A as the hop next to H.
    for ((hop, auth) in hops.asReversed()) jump = SshJump(toTarget(hop, jump), auth)
    return JumpChainResolution.Resolved(jump)
}
