package app.garrinor.ui.app

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import app.garrinor.shared.audio.AudioOutputs
import app.garrinor.shared.host.Host
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.ssh.SshTransport
import app.garrinor.shared.terminal.TerminalHistoryStore
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.SshCertificateInspector
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import app.garrinor.shared.vault.VaultCrypto
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.keepalive.SessionKeepAliveBridge
import app.garrinor.ui.known.KnownHostsController
import app.garrinor.ui.known.TrustedCaController
import app.garrinor.ui.runbook.RunbookManager
import app.garrinor.ui.runbook.RunbookRunner
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.share.SessionShareController
import app.garrinor.ui.share.SharedSessionsController
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.teams.TeamsCoordinator
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.tunnel.TunnelManager
import app.garrinor.ui.update.UpdateNoticeController

/**
 * The SFTP pane's view toggles, each with the setter that changes and persists it. Provided by the
 * desktop shell.
 */
data class SftpPrefs(
    val showHidden: Boolean,
    val setShowHidden: (Boolean) -> Unit,
    val showModified: Boolean,
    val setShowModified: (Boolean) -> Unit,
    val showPermissions: Boolean,
    val setShowPermissions: (Boolean) -> Unit,
)

/** The feature gates the shell was started with. */
val LocalFeatures: ProvidableCompositionLocal<FeatureFlags> = compositionLocalOf { FeatureFlags() }

/** The SFTP view toggles; outside the desktop shell the shell's initial values, not persisted. */
val LocalSftpPrefs: ProvidableCompositionLocal<SftpPrefs> =
    compositionLocalOf { SftpPrefs(true, {}, true, {}, false, {}) }

/** Whether one click or a double click on a host row connects. */
val LocalHostClickConnectMode: ProvidableCompositionLocal<HostClickConnectMode> =
    compositionLocalOf { HostClickConnectMode.DEFAULT }

/** Brings the terminal view to the front. */
val LocalShowTerminal: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf { {} }

/** Reports that the user did something (typed, edited), which holds off the idle lock. */
val LocalUserActivity: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf { {} }

/** The platform's keep-alive bridge for background sessions (mobile only). */
val LocalKeepAliveBridge: ProvidableCompositionLocal<SessionKeepAliveBridge?> = compositionLocalOf { null }

/** The open terminal tabs and panes; null without a transport to open them. */
val LocalSessions: ProvidableCompositionLocal<SessionsController?> = compositionLocalOf { null }

/** The AI assistant, when the shell has one. */
val LocalAi: ProvidableCompositionLocal<AiAssistantController?> = compositionLocalOf { null }

/** The vault the shell runs on; null when it runs without one. */
val LocalVault: ProvidableCompositionLocal<Vault?> = compositionLocalOf { null }

/** The crypto backups are sealed and opened with. */
val LocalVaultCrypto: ProvidableCompositionLocal<VaultCrypto?> = compositionLocalOf { null }

/** The log of unlocks, locks and other vault events. */
val LocalSecurityLog: ProvidableCompositionLocal<SecurityLog?> = compositionLocalOf { null }

/** The update notice; null when this build checks for no updates. */
val LocalUpdates: ProvidableCompositionLocal<UpdateNoticeController?> = compositionLocalOf { null }

/** The sync coordinator, when the shell runs sync; null shows sync as off. */
val LocalSync: ProvidableCompositionLocal<SyncCoordinator?> = compositionLocalOf { null }

/** The machine's sound outputs, for the RDP audio choice; null where the shell has none. */
val LocalAudioOutputs: ProvidableCompositionLocal<AudioOutputs?> = compositionLocalOf { null }

/** The teams coordinator, when the shell runs sync; null shows no teams. */
val LocalTeams: ProvidableCompositionLocal<TeamsCoordinator?> = compositionLocalOf { null }

/** Live sharing of this device's sessions, when the shell runs sync; null offers no sharing. */
val LocalSessionShare: ProvidableCompositionLocal<SessionShareController?> = compositionLocalOf { null }

/** Other members' live shares watched here, when the shell runs sync. */
val LocalSharedSessions: ProvidableCompositionLocal<SharedSessionsController?> = compositionLocalOf { null }

/** The saved hosts; null when the shell runs without a vault to keep them in. */
val LocalHosts: ProvidableCompositionLocal<HostManagerController?> = compositionLocalOf { null }

/** The vault's saved credentials. */
val LocalCredentials: ProvidableCompositionLocal<CredentialManagerController?> = compositionLocalOf { null }

/** Connects a host the way the shell does (production gate, credential, jump chain). */
val LocalConnectHost: ProvidableCompositionLocal<((Host) -> Unit)?> = compositionLocalOf { null }

/** The transport the connection form tests and browses containers with. */
val LocalTestTransport: ProvidableCompositionLocal<SshTransport?> = compositionLocalOf { null }

/** The trusted host keys. */
val LocalKnownHosts: ProvidableCompositionLocal<KnownHostsController?> = compositionLocalOf { null }

/** The certificate authorities trusted for host certificates. */
val LocalTrustedCas: ProvidableCompositionLocal<TrustedCaController?> = compositionLocalOf { null }

/** The saved port forwards and the running ones. */
val LocalTunnels: ProvidableCompositionLocal<TunnelManager?> = compositionLocalOf { null }

/** Makes the keys the vault view generates. */
val LocalSshKeyGenerator: ProvidableCompositionLocal<SshKeyGenerator?> = compositionLocalOf { null }

/** Reads linked key and certificate files. */
val LocalSecretFileReader: ProvidableCompositionLocal<SecretFileReader?> = compositionLocalOf { null }

/** Reads what a linked certificate says. */
val LocalSshCertificateInspector: ProvidableCompositionLocal<SshCertificateInspector?> = compositionLocalOf { null }

/** Connects a host into pane `paneId` of the tab in front. */
val LocalConnectPane: ProvidableCompositionLocal<(Host, String) -> Unit> = compositionLocalOf { { _, _ -> } }

/** Opens a host in a new tab and runs a snippet line there; the list holds the line's secrets. */
val LocalRunSnippetOnHost: ProvidableCompositionLocal<(Host, String, List<String>) -> Unit> =
    compositionLocalOf { { _, _, _ -> } }

/** The keyboard-interactive questions of the SSH transport. */
val LocalKeyboardInteractive: ProvidableCompositionLocal<KeyboardInteractivePromptController?> = compositionLocalOf { null }

/** The host-key trust questions of the SSH transport. */
val LocalHostTrust: ProvidableCompositionLocal<HostTrustPromptController?> = compositionLocalOf { null }

/** The saved snippets. */
val LocalSnippets: ProvidableCompositionLocal<SnippetManager?> = compositionLocalOf { null }

/** The saved runbooks. */
val LocalRunbooks: ProvidableCompositionLocal<RunbookManager?> = compositionLocalOf { null }

/** Runs runbooks on terminals. */
val LocalRunbookRunner: ProvidableCompositionLocal<RunbookRunner?> = compositionLocalOf { null }

/** The runbook run history. */
val LocalRunbookHistory: ProvidableCompositionLocal<VaultRunbookRunStore?> = compositionLocalOf { null }

/** The terminals' command history. */
val LocalTerminalHistory: ProvidableCompositionLocal<TerminalHistoryStore?> = compositionLocalOf { null }

/** The biometric key store, where the platform has one. */
val LocalVaultBiometrics: ProvidableCompositionLocal<VaultBiometrics?> = compositionLocalOf { null }

/** Opens a host's files the way the shell connects (mobile only). */
val LocalOpenSftp: ProvidableCompositionLocal<(Host) -> Unit> = compositionLocalOf { {} }
