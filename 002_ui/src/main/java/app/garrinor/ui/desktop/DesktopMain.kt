package app.garrinor.ui.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import app.garrinor.shared.ai.AiSettingsStore
import app.garrinor.shared.audio.AudioOutputs
import app.garrinor.shared.io.PrivateConfig
import app.garrinor.shared.rdp.RdpTransport
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.ssh.CaKeyParser
import app.garrinor.shared.ssh.KnownHostStore
import app.garrinor.shared.ssh.SshdTransport
import app.garrinor.shared.ssh.TrustedCaStore
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecretFileResult
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.SshCertificateInspector
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vnc.VncTransport
import app.garrinor.stubs.ai.StandInLocalAi
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.ai.aiProviderFactory
import app.garrinor.ui.app.AppSettingsStore
import app.garrinor.ui.app.CustomGroup
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.FeatureFlags
import app.garrinor.ui.app.applyRenderBackend
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.garrinor_icon
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.i18n.ProvideAppLocale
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
import app.garrinor.ui.update.updateNoticeController
import java.awt.MouseInfo
import java.awt.Point
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.compose.resources.painterResource

/** The desktop's view state kept between runs: groups, recent hosts and the Files toggles. */
@Serializable
private data class DesktopUiPrefs(
    val collapsedGroups: Set<String> = emptySet(),
    val recentHostIds: List<String> = emptyList(),
    val customGroups: List<CustomGroup> = emptyList(),
    val sftpShowHidden: Boolean = true,
    val sftpShowModified: Boolean = true,
    val sftpShowPermissions: Boolean = false,
)

private val prefsJson = Json { ignoreUnknownKeys = true }
private val prefsFile get() = PrivateConfig.dataDir().resolve("desktop-ui.json")

private fun loadPrefs(): DesktopUiPrefs =
    runCatching { prefsJson.decodeFromString<DesktopUiPrefs>(Files.readString(prefsFile)) }.getOrDefault(DesktopUiPrefs())

private var prefs = DesktopUiPrefs()

private fun savePrefs(change: (DesktopUiPrefs) -> DesktopUiPrefs) {
    prefs = change(prefs)
    PrivateConfig.writePrivateFile(prefsFile, prefsJson.encodeToString(DesktopUiPrefs.serializer(), prefs).encodeToByteArray())
}

/** Starts the desktop program: one undecorated window over the vault in the data folder. */
fun main() {
    val settings = DesktopSettingsState(AppSettingsStore())
    applyRenderBackend(settings.renderBackend)
    prefs = loadPrefs()
    application {
        val windowState = rememberWindowState(size = DpSize(1280.dp, 820.dp))
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Garrinor",
            icon = painterResource(Res.drawable.garrinor_icon),
            undecorated = true,
        ) {
            val chrome = remember { windowChrome(windowState, ::exitApplication) }
            ProvideAppLocale(settings.uiLanguage) { DesktopProgram(settings, chrome) }
        }
    }
}

// The window's own title bar: minimise, maximise, close, fullscreen and dragging by WindowDragGesture.
private fun FrameWindowScope.windowChrome(state: WindowState, close: () -> Unit): WindowChrome {
    val gesture = WindowDragGesture()
    return WindowChrome(
        isMaximized = { state.placement == WindowPlacement.Maximized },
        onMinimize = { state.isMinimized = true },
        onToggleMaximize = {
            state.placement = if (state.placement == WindowPlacement.Maximized) WindowPlacement.Floating else WindowPlacement.Maximized
        },
        onClose = close,
        setFullscreen = { state.placement = if (it) WindowPlacement.Fullscreen else WindowPlacement.Floating },
        dragArea = { content ->
            Box(
                Modifier.fillMaxSize().pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            if (event.changes.any { it.pressed && !it.previousPressed }) gesture.press()
                            if (event.changes.none { it.pressed }) gesture.release()
                            val pointer = MouseInfo.getPointerInfo()?.location ?: continue
                            gesture.drag(pointer, window.location, state.placement == WindowPlacement.Floating)
                                ?.let { window.location = Point(it.x, it.y) }
                        }
                    }
                },
            ) { content() }
        },
    )
}

@Composable
private fun DesktopProgram(settings: DesktopSettingsState, chrome: WindowChrome) {
    val scope = rememberCoroutineScope()
    val app = remember {
        val data = PrivateConfig.dataDir()
        val vault = Vault()
        val secretFiles = SecretFileReader()
        val keyboardInteractive = KeyboardInteractivePromptController()
        val hostTrust = HostTrustPromptController()
        val knownHostStore = KnownHostStore(data.resolve("known-hosts.json"))
        val caStore = TrustedCaStore(data.resolve("trusted-cas.json"))
        val transport = SshdTransport(knownHostStore, caStore, hostTrust, keyboardInteractive.responder) {
            (secretFiles.read(it) as? SecretFileResult.Ok)?.text
        }
        val hosts = HostManagerController(vault)
        val credentials = CredentialManagerController(vault)
        val tunnels = TunnelManager(vault, transport, scope, hosts::find, { credentials.useForConnect(it) })
        val sync = SyncCoordinator(vault)
        val teams = TeamsCoordinator(vault, sync)
        val aiStore = AiSettingsStore(vault)
        val localAi = StandInLocalAi()
        val runbookHistory = VaultRunbookRunStore(vault)
        DesktopApp(
            vault, secretFiles, keyboardInteractive, hostTrust, transport, hosts, credentials, tunnels, sync, teams,
            KnownHostsController(knownHostStore),
            TrustedCaController(caStore, CaKeyParser, { UUID.randomUUID().toString() }, { Instant.now().toString() }),
            SnippetManager(vault), RunbookManager(vault), RunbookRunner(scope, vault, runbookHistory), runbookHistory,
            SessionShareController(sync, teams),
            AiAssistantController(aiStore.load(), aiStore::save, aiProviderFactory(localAi), scope, aiStore::load, localAi::installed, localAi.modelsController(scope)),
            updateNoticeController(vault, scope),
        )
    }
    DesktopDesignApp(
        keyboardInteractive = app.keyboardInteractive,
        hostTrust = app.hostTrust,
        settings = settings,
        initialCollapsedGroups = prefs.collapsedGroups,
        onCollapsedGroupsChange = { v -> savePrefs { it.copy(collapsedGroups = v) } },
        initialRecentHostIds = prefs.recentHostIds,
        onRecentHostIdsChange = { v -> savePrefs { it.copy(recentHostIds = v) } },
        initialCustomGroups = prefs.customGroups,
        onCustomGroupsChange = { v -> savePrefs { it.copy(customGroups = v) } },
        initialSftpShowHidden = prefs.sftpShowHidden,
        onSftpShowHiddenChange = { v -> savePrefs { it.copy(sftpShowHidden = v) } },
        initialSftpShowModified = prefs.sftpShowModified,
        onSftpShowModifiedChange = { v -> savePrefs { it.copy(sftpShowModified = v) } },
        initialSftpShowPermissions = prefs.sftpShowPermissions,
        onSftpShowPermissionsChange = { v -> savePrefs { it.copy(sftpShowPermissions = v) } },
        vault = app.vault,
        securityLog = SecurityLog(),
        hosts = app.hosts,
        transport = app.transport,
        vncTransport = VncTransport(),
        rdpTransport = RdpTransport(),
        audioOutputs = AudioOutputs(),
        credentials = app.credentials,
        knownHosts = app.knownHosts,
        trustedCas = app.trustedCas,
        keyGenerator = SshKeyGenerator(),
        certificateInspector = SshCertificateInspector(),
        secretFiles = app.secretFiles,
        tunnels = app.tunnels,
        snippets = app.snippets,
        runbooks = app.runbooks,
        runbookRunner = app.runbookRunner,
        runbookHistory = app.runbookHistory,
        sync = app.sync,
        teams = app.teams,
        sessionShare = app.sessionShare,
        ai = app.ai,
        updates = app.updates,
        features = FeatureFlags(ai = true),
        onVaultUnlocked = {
            app.hosts.reload()
            app.tunnels.reload()
            app.tunnels.startAutostart()
            app.snippets.reload()
            app.runbooks.reload()
        },
        customGroupsProvider = { prefs.customGroups },
        windowChrome = chrome,
    )
}

// What the program builds once at start and hands to the shell.
private class DesktopApp(
    val vault: Vault,
    val secretFiles: SecretFileReader,
    val keyboardInteractive: KeyboardInteractivePromptController,
    val hostTrust: HostTrustPromptController,
    val transport: SshdTransport,
    val hosts: HostManagerController,
    val credentials: CredentialManagerController,
    val tunnels: TunnelManager,
    val sync: SyncCoordinator,
    val teams: TeamsCoordinator,
    val knownHosts: KnownHostsController,
    val trustedCas: TrustedCaController,
    val snippets: SnippetManager,
    val runbooks: RunbookManager,
    val runbookRunner: RunbookRunner,
    val runbookHistory: VaultRunbookRunStore,
    val sessionShare: SessionShareController,
    val ai: AiAssistantController,
    val updates: app.garrinor.ui.update.UpdateNoticeController,
)
