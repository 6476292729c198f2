/*
 * Builds the app's real service graph over files in the private data folder, and gives two helpers
 * that refresh the UI lists from the vault. realAppDependencies creates one crypto instance and
 * one vault, then hands that vault to every controller, so they all read and write the same store.
 * The SSH transport serves as both the session transport and the probe transport, and it also
 * feeds the tunnel manager. Two callbacks tie sync to the rest of the app: a vault rekey disables
 * biometrics, and records taken in by sync reload the lists on the main thread. reloadAfterUnlock
 * must run only after the vault opens, because the controllers read from it.
 */
package app.garrinor.ui

import app.garrinor.shared.audio.AudioOutputs
import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.rdp.RdpTransport
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.ssh.CaKeyParser
import app.garrinor.shared.ssh.KnownHostStore
import app.garrinor.shared.ssh.SshdTransport
import app.garrinor.shared.ssh.TrustedCaStore
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecretFileResult
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.SshCertificateInspector
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vnc.VncTransport
import app.garrinor.stubs.ai.StandInLocalAi
import app.garrinor.stubs.vault.StandInBiometrics
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.known.KnownHostsController
import app.garrinor.ui.known.TrustedCaController
import app.garrinor.ui.runbook.RunbookManager
import app.garrinor.ui.runbook.RunbookRunner
import app.garrinor.ui.share.SessionShareController
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.teams.TeamsCoordinator
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.tunnel.TunnelManager
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The real classes both starts hand to their shell, over the vault in the data folder; the SSH
 * transport asks [keyboardInteractive] and [hostTrust]. Biometrics are the stand-in's.
 */
internal fun realAppDependencies(
    scope: CoroutineScope,
    keyboardInteractive: KeyboardInteractivePromptController,
    hostTrust: HostTrustPromptController,
): AppDependencies {
    val dir = PrivateConfig.dataDir()
    val crypto = IonspinVaultCrypto()
    // The same crypto instance goes to the vault, to sync and to teams, so all three seal and open
    // with one implementation.
    val vault = Vault(dir.resolve("vault.json"), crypto)
    val secretFiles = SecretFileReader()
    val knownHosts = KnownHostStore(dir.resolve("known-hosts.json"))
    val cas = TrustedCaStore(dir.resolve("trusted-cas.json"))
    // The last lambda reads a secret file for the transport and returns its text only on an Ok
    // result; any other result becomes null.
    val transport = SshdTransport(knownHosts, cas, hostTrust, keyboardInteractive.responder) {
        (secretFiles.read(it) as? SecretFileResult.Ok)?.text
    }
    val hosts = HostManagerController(vault)
    val credentials = CredentialManagerController(vault)
    val sync = SyncCoordinator(vault, crypto)
    val biometrics = StandInBiometrics()
    // The enrolled key is the old one once the vault takes the account's.
    sync.onVaultRekeyed = biometrics::disable
    // Teams is built on sync, so it has to be created after it.
    val teams = TeamsCoordinator(vault, sync, crypto)
    val runbookHistory = VaultRunbookRunStore(vault)
    // sharedSessions and keepAliveBridge are not passed, so they stay null. The records-taken
    // callback is set in also because it needs the finished deps, and it moves to Dispatchers.Main
    // because the reloads change UI state.
    return AppDependencies(
        vault = vault,
        transport = transport,
        vncTransport = VncTransport(),
        rdpTransport = RdpTransport(),
        probeTransport = transport,
        teams = teams,
        sync = sync,
        localAi = StandInLocalAi(),
        hosts = hosts,
        credentials = credentials,
        knownHosts = KnownHostsController(knownHosts),
        trustedCas = TrustedCaController(cas, CaKeyParser, { UUID.randomUUID().toString() }, { Instant.now().toString() }),
        keyGenerator = SshKeyGenerator(),
        certificateInspector = SshCertificateInspector(),
        secretFiles = secretFiles,
        audioOutputs = AudioOutputs(),
        tunnels = TunnelManager(vault, transport, scope, hosts::find, credentials::useForConnect),
        snippets = SnippetManager(vault),
        runbooks = RunbookManager(vault),
        runbookRunner = RunbookRunner(scope, vault, runbookHistory),
        runbookHistory = runbookHistory,
        biometrics = biometrics,
        securityLog = SecurityLog(),
        sessionShare = SessionShareController(sync, teams),
    ).also { deps ->
        // Records that sync takes in show in the lists as an unlock shows them (the chrome reads keys then).
        sync.onRecordsTaken = { scope.launch(Dispatchers.Main) { deps.reloadLists(); deps.credentials?.reload() } }
    }
}

/** Reads the vault's lists again: hosts, tunnels, snippets and runbooks. */
internal fun AppDependencies.reloadLists() {
    // Each list reloads only if its controller was provided; null controllers are skipped.
    hosts?.reload()
    tunnels?.reload()
    snippets?.reload()
    runbooks?.reload()
}

/** What both starts do once the vault opens: read its lists again and start the tunnels marked to autostart. */
internal fun AppDependencies.reloadAfterUnlock() {
    reloadLists()
    // This runs after reloadLists, so autostart works from the tunnel list just read from the
    // opened vault.
    tunnels?.startAutostart()
}
