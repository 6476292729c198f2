package app.garrinor.ui

import app.garrinor.shared.ai.LocalAiEngine
import app.garrinor.shared.audio.AudioOutputs
import app.garrinor.shared.rdp.RdpTransport
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.ssh.SshTransport
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.SshCertificateInspector
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import app.garrinor.shared.vnc.VncTransport
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.keepalive.SessionKeepAliveBridge
import app.garrinor.ui.known.KnownHostsController
import app.garrinor.ui.known.TrustedCaController
import app.garrinor.ui.runbook.RunbookManager
import app.garrinor.ui.runbook.RunbookRunner
import app.garrinor.ui.share.SessionShareController
import app.garrinor.ui.share.SharedSessionsController
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.teams.TeamsCoordinator
import app.garrinor.ui.tunnel.TunnelManager

/**
 * The services the mobile shell runs on, each optional: without a [vault] there is no gate, without
 * a [transport] no sessions. [probeTransport] tests connections and lists containers in the form.
 */
data class AppDependencies(
    val vault: Vault? = null,
    val transport: SshTransport? = null,
    val vncTransport: VncTransport? = null,
    val rdpTransport: RdpTransport? = null,
    val probeTransport: SshTransport? = null,
    val teams: TeamsCoordinator? = null,
    val sync: SyncCoordinator? = null,
    val localAi: LocalAiEngine? = null,
    val hosts: HostManagerController? = null,
    val credentials: CredentialManagerController? = null,
    val knownHosts: KnownHostsController? = null,
    val trustedCas: TrustedCaController? = null,
    val keyGenerator: SshKeyGenerator? = null,
    val certificateInspector: SshCertificateInspector? = null,
    val secretFiles: SecretFileReader? = null,
    val audioOutputs: AudioOutputs? = null,
    val tunnels: TunnelManager? = null,
    val snippets: SnippetManager? = null,
    val runbooks: RunbookManager? = null,
    val runbookRunner: RunbookRunner? = null,
    val runbookHistory: VaultRunbookRunStore? = null,
    val biometrics: VaultBiometrics? = null,
    val securityLog: SecurityLog? = null,
    val sessionShare: SessionShareController? = null,
    val sharedSessions: SharedSessionsController? = null,
    val keepAliveBridge: SessionKeepAliveBridge? = null,
)
