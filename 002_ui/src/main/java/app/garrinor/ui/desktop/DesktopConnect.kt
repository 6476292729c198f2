/*
 * Decides which login a host connects with and opens the host either in a new tab or in a given
 * pane. resolveHostAuth comes first; a NeedsPassword answer leaves it to the caller to get a
 * password before calling openHostSession or openPaneSession with an SshAuth. Both openers record
 * the host as recent, hand it to the sessions controller and switch to the Terminal section.
 */
package app.garrinor.ui.desktop

import app.garrinor.shared.host.Host
import app.garrinor.shared.ssh.SshAuth
import app.garrinor.shared.ssh.SshJump
import app.garrinor.shared.ssh.usesSshAuth
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.connection.toSshAuth
import app.garrinor.ui.host.HostSection
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.terminal.TerminalScreenState

/** Whether a host's login comes from what is saved, or has to be asked for. */
internal sealed interface HostAuthResolution {
    data class Resolved(val auth: SshAuth) : HostAuthResolution
    data object NeedsPassword : HostAuthResolution
}

/** The login [host] connects with: none for telnet and serial, else its saved credential. */
internal fun resolveHostAuth(host: Host, credentials: CredentialManagerController?): HostAuthResolution {
    if (!host.connectionType.usesSshAuth) return HostAuthResolution.Resolved(SshAuth.Password(""))
    // With no credential controller, or when useForConnect gives null for the host's credentialId,
    // nothing saved can be used and the user must be asked.
    val saved = credentials?.useForConnect(host.credentialId) ?: return HostAuthResolution.NeedsPassword
    return HostAuthResolution.Resolved(saved.toSshAuth())
}

/** Opens [host] in a new tab and brings the terminal to the front. */
internal fun openHostSession(
    sessions: SessionsController?,
    state: DesktopDesignState,
    host: Host,
    auth: SshAuth,
    jump: SshJump?,
    onConnected: ((TerminalScreenState) -> Unit)? = null,
) {
    // The recent list and the section switch happen even when sessions is null; only the opening
    // itself is skipped then.
    state.recordRecentHost(host.id)
    sessions?.openSsh(host, auth, jump, onConnected)
    state.showSection(HostSection.Terminal)
}

/** Opens [host] in pane [paneId] of tab [tabId] (the tab in front when null). */
internal fun openPaneSession(
    sessions: SessionsController?,
    state: DesktopDesignState,
    tabId: String?,
    paneId: String,
    host: Host,
    auth: SshAuth,
    jump: SshJump?,
) {
    state.recordRecentHost(host.id)
    sessions?.openInPane(tabId, paneId, host, auth, jump)
    state.showSection(HostSection.Terminal)
}
