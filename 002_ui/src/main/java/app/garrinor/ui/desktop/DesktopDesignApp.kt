package app.garrinor.ui.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue

import app.garrinor.shared.audio.AudioOutputs
import app.garrinor.shared.rdp.RdpTransport
import app.garrinor.shared.runbook.VaultRunbookRunStore
import app.garrinor.shared.ssh.SshTransport
import app.garrinor.shared.terminal.VaultTerminalHistoryStore
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vault.SecretFileReader
import app.garrinor.shared.vault.SecurityLog
import app.garrinor.shared.vault.SshCertificateInspector
import app.garrinor.shared.vault.SshKeyGenerator
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.VaultBiometrics
import app.garrinor.shared.vnc.VncRemoteDesktop
import app.garrinor.shared.vnc.VncTransport
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.app.CustomGroup
import app.garrinor.ui.app.DesktopDesignState
import app.garrinor.ui.app.DesktopSettingsState
import app.garrinor.ui.app.FeatureFlags
import app.garrinor.ui.app.SftpPrefs
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalAudioOutputs
import app.garrinor.ui.app.LocalCredentials
import app.garrinor.ui.app.LocalFeatures
import app.garrinor.ui.app.LocalHostTrust
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeyboardInteractive
import app.garrinor.ui.app.LocalKnownHosts
import app.garrinor.ui.app.LocalRunbookHistory
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSecretFileReader
import app.garrinor.ui.app.LocalSecurityLog
import app.garrinor.ui.app.LocalSessionShare
import app.garrinor.ui.app.LocalSessions
import app.garrinor.ui.app.LocalSftpPrefs
import app.garrinor.ui.app.LocalSharedSessions
import app.garrinor.ui.app.LocalSnippets
import app.garrinor.ui.app.LocalSshCertificateInspector
import app.garrinor.ui.app.LocalSshKeyGenerator
import app.garrinor.ui.app.LocalSync
import app.garrinor.ui.app.LocalTeams
import app.garrinor.ui.app.LocalTerminalHistory
import app.garrinor.ui.app.LocalTestTransport
import app.garrinor.ui.app.LocalTrustedCas
import app.garrinor.ui.app.LocalTunnels
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.app.LocalVault
import app.garrinor.ui.app.LocalVaultBiometrics
import app.garrinor.ui.app.LocalVaultCrypto
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.host.HostManagerController
import app.garrinor.ui.i18n.LocalAppLocale
import app.garrinor.ui.i18n.aiResponseLanguageName
import app.garrinor.ui.identity.CredentialManagerController
import app.garrinor.ui.known.KnownHostsController
import app.garrinor.ui.known.TrustedCaController
import app.garrinor.ui.remote.RemoteDesktopController
import app.garrinor.ui.remote.rdpSessionFactory
import app.garrinor.ui.runbook.RunbookManager
import app.garrinor.ui.runbook.RunbookRunner
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.share.SessionShareController
import app.garrinor.ui.share.SharedSessionsController
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.sync.SyncOnboardingScreen
import app.garrinor.ui.teams.TeamsCoordinator
import app.garrinor.ui.terminal.LocalTerminalAppearance
import app.garrinor.ui.terminal.LocalTerminalHighlight
import app.garrinor.ui.terminal.LocalTerminalTheme
import app.garrinor.ui.terminal.TerminalAppearance
import app.garrinor.ui.terminal.TerminalHighlight
import app.garrinor.ui.terminal.TerminalSessionPrefs
import app.garrinor.ui.terminal.TerminalThemes
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.theme.systemInDarkTheme
import app.garrinor.ui.theme.terminalThemeId
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.tunnel.TunnelManager
import app.garrinor.ui.update.UpdateNoticeController
import app.garrinor.ui.vault.DesktopCorruptedScreen
import app.garrinor.ui.vault.DesktopCreateScreen
import app.garrinor.ui.vault.DesktopResetScreen
import app.garrinor.ui.vault.DesktopUnlockScreen
import app.garrinor.ui.vault.ResetScope
import app.garrinor.ui.vault.VaultGate
import app.garrinor.ui.vault.tearDownForLock

/**
 * The JVM desktop shell UI. It builds its own [DesignFonts] via [rememberUiFont] /
 * [rememberMono] / [rememberMaterialSymbols] and provides every shell-wide local the desktop
 * screens read.
 *
 * @param vault when present, the shell is mounted behind a [VaultGate] (create, unlock,
 *   corrupted and reset screens); when absent [DesktopChrome] is mounted directly.
 * @param windowChrome the host window's titlebar wiring. Every lock surface is wrapped in
 *   [LockWindowChrome] with it, and it is forwarded to the [DesktopChrome] shell.
 * @param sync optional sync coordinator; when supplied the gate shows the sync onboarding screen
 *   and the create screen receives it. Provided through [LocalSync].
 * @param teams optional teams coordinator, provided through [LocalTeams]; opened sessions are
 *   reported to it and its session reporting follows the settings toggle.
 * @param sessionShare optional session-share backend, provided through [LocalSessionShare].
 * @param sharedSessions optional shared-sessions controller, provided through [LocalSharedSessions].
 * @param ai optional AI assistant backend, provided through [LocalAi]; its response language
 *   follows the app locale.
 * @param customGroupsProvider reads the live custom drawer groups; forwarded to [DesktopChrome].
 * @param state the desktop's UI state; when absent one is remembered from [settings] and the
 *   initial values and callbacks below.
 * @param onVaultReset forwarded to the [VaultGate] reset path with the chosen [ResetScope].
 * @param settings the desktop settings used to build the default [state].
 * @param initialCollapsedGroups the drawer's initially collapsed group ids.
 * @param onCollapsedGroupsChange collapsed-group persistence callback.
 * @param initialRecentHostIds the initial recent host ids.
 * @param onRecentHostIdsChange recent-host persistence callback.
 * @param initialCustomGroups the initial custom groups.
 * @param onCustomGroupsChange custom-group persistence callback.
 * @param sessions an externally owned sessions controller; when absent one is created from
 *   [transport] and disposed together with this composition.
 * @param features the feature gates provided through [LocalFeatures].
 */
@Composable
fun DesktopDesignApp(
    keyboardInteractive: KeyboardInteractivePromptController? = null,
    hostTrust: HostTrustPromptController? = null,
    settings: DesktopSettingsState = DesktopSettingsState(),
    initialCollapsedGroups: Set<String> = emptySet(),
    onCollapsedGroupsChange: ((Set<String>) -> Unit) = {},
    initialRecentHostIds: List<String> = emptyList(),
    onRecentHostIdsChange: ((List<String>) -> Unit) = {},
    initialCustomGroups: List<CustomGroup> = emptyList(),
    onCustomGroupsChange: ((List<CustomGroup>) -> Unit) = {},
    // Initial SFTP pane toggles, each with the callback that persists a change.
    initialSftpShowHidden: Boolean = true,
    onSftpShowHiddenChange: ((Boolean) -> Unit) = {},
    initialSftpShowModified: Boolean = true,
    onSftpShowModifiedChange: ((Boolean) -> Unit) = {},
    initialSftpShowPermissions: Boolean = false,
    onSftpShowPermissionsChange: ((Boolean) -> Unit) = {},
    state: DesktopDesignState = remember {
        // Remembered without keys, so the default state is built once from the first composition's
        // settings and initial values. Later changes to those arguments do not rebuild it.
        DesktopDesignState(
            settings,
            initialCollapsedGroups,
            onCollapsedGroupsChange,
            initialRecentHostIds,
            onRecentHostIdsChange,
            initialCustomGroups,
            onCustomGroupsChange,
        )
    },
    vault: Vault? = null,
    biometrics: VaultBiometrics? = null,
    securityLog: SecurityLog? = null,
    hosts: HostManagerController? = null,
    transport: SshTransport? = null,
    // Null leaves the VNC session factories unset.
    vncTransport: VncTransport? = null,
    // Null leaves the RDP session factory unset.
    rdpTransport: RdpTransport? = null,
    audioOutputs: AudioOutputs? = null,
    // Transport provided for connection tests; falls back to [transport].
    testTransport: SshTransport? = null,
    credentials: CredentialManagerController? = null,
    sessions: SessionsController? = null,
    knownHosts: KnownHostsController? = null,
    trustedCas: TrustedCaController? = null,
    keyGenerator: SshKeyGenerator? = null,
    certificateInspector: SshCertificateInspector? = null,
    secretFiles: SecretFileReader? = null,
    tunnels: TunnelManager? = null,
    snippets: SnippetManager? = null,
    runbooks: RunbookManager? = null,
    runbookRunner: RunbookRunner? = null,
    runbookHistory: VaultRunbookRunStore? = null,
    sync: SyncCoordinator? = null,
    teams: TeamsCoordinator? = null,
    sessionShare: SessionShareController? = null,
    sharedSessions: SharedSessionsController? = null,
    ai: AiAssistantController? = null,
    updates: UpdateNoticeController? = null,
    features: FeatureFlags = FeatureFlags(),
    onVaultUnlocked: () -> Unit = {},
    customGroupsProvider: () -> List<CustomGroup> = { emptyList() },
    onVaultReset: ((ResetScope) -> Unit) = {},
    windowChrome: WindowChrome? = null,
) {
    val fonts = DesignFonts(
        rememberUiFont(),
        rememberMono(),
        rememberMaterialSymbols(),
    )
    // SFTP pane toggles: seeded from the persisted initials; every write updates the local state
    // and is forwarded to the latest persistence callback.
    var sftpShowHidden by remember { mutableStateOf(initialSftpShowHidden) }
    var sftpShowModified by remember { mutableStateOf(initialSftpShowModified) }
    var sftpShowPermissions by remember { mutableStateOf(initialSftpShowPermissions) }
    // The setters read these holders when they run, so a newly passed persistence callback is used
    // without rebuilding sftpPrefs.
    val sftpShowHiddenWriter = rememberUpdatedState(onSftpShowHiddenChange)
    val sftpShowModifiedWriter = rememberUpdatedState(onSftpShowModifiedChange)
    val sftpShowPermissionsWriter = rememberUpdatedState(onSftpShowPermissionsChange)
    val sftpPrefs: SftpPrefs =
        remember(sftpShowHidden, sftpShowModified, sftpShowPermissions) {
            SftpPrefs(
                sftpShowHidden,
                { value ->
                    sftpShowHidden = value
                    // Local state is updated before persisting, so the pane reflects the change
                    // even if the callback is a no-op, as the defaults are.
                    sftpShowHiddenWriter.value.invoke(value)
                },
                sftpShowModified,
                { value ->
                    sftpShowModified = value
                    sftpShowModifiedWriter.value.invoke(value)
                },
                sftpShowPermissions,
                { value ->
                    sftpShowPermissions = value
                    sftpShowPermissionsWriter.value.invoke(value)
                },
            )
        }
    val scope = rememberCoroutineScope()
    // Null without a vault. A different vault gets a fresh store, and connections created
    // afterwards record into it.
    val termHistory = remember(vault) { vault?.let { VaultTerminalHistoryStore(it) } }
    // An externally supplied sessions controller is used as-is; otherwise one is created here
    // from the SSH transport (null without one).
    val liveSessions = sessions ?: remember(transport, vncTransport, rdpTransport, scope, vault, teams) {
        transport?.let { t ->
            var n = 0
            // teams is a remember key, so the report callback at the end always targets the
            // coordinator current when this controller was built. With no coordinator the report
            // is skipped.
            SessionsController(
                { "sess-${n++}" },
                {
                    // prefs is a lambda that reads state.settings when a connection is made, so
                    // new sessions start with the current scrollback, cursor and clipboard
                    // settings. Already open sessions are updated by the effects below.
                    ConnectionController(
                        transport = t, scope = scope,
                        history = termHistory,
                        prefs = {
                            TerminalSessionPrefs(
                                state.settings.terminalScrollback,
                                state.settings.terminalCursorStyle,
                                state.settings.allowServerClipboardWrite,
                            )
                        },
                    )
                },
                // VNC: a remote desktop controller factory and the connect step.
                vncTransport?.let { { RemoteDesktopController(scope) } },
                vncTransport?.let { vt ->
                    { target, auth -> VncRemoteDesktop(vt.connect(target, auth)) }
                },
                // RDP session factory.
                rdpTransport?.let {
                    rdpSessionFactory(it)
                },
                // Reports every opened session to the teams coordinator.
                { teams?.reportSessionOpened(it) },
            )
        }
    }
    // After an unlock the assistant and the update notice read the vault again, as on mobile.
    val unlocked: () -> Unit = {
        onVaultUnlocked()
        ai?.refresh()
        updates?.refresh()
    }
    // Shares the account can watch open as tabs of these sessions; built here when not given.
    val liveShared = sharedSessions ?: remember(sync, teams, liveSessions) {
        if (sync != null && teams != null && liveSessions != null) SharedSessionsController(sync, teams, liveSessions) else null
    }
    // Only the controller created here is torn down with this composition.
    val ownsSessions = sessions == null
    // ownsSessions is captured when the effect starts. An externally supplied controller is never
    // closed here, and a replaced internal one is closed when the key changes as well as on
    // leaving composition.
    DisposableEffect(liveSessions) {
        onDispose {
            if (ownsSessions) {
                liveSessions?.closeAll()
            }
        }
    }

    // Re-apply the cursor style to every open session when it changes.
    val cursorStyle = state.settings.terminalCursorStyle
    // Also runs on first composition and whenever the controller is replaced. Sessions whose
    // liveTerminal is null are skipped.
    LaunchedEffect(cursorStyle, liveSessions) {
        liveSessions?.allSessions?.forEach { s -> s.liveTerminal?.applyCursorStyle(cursorStyle.shape, cursorStyle.blink) }
    }

    // Re-apply the effective scrollback to every open session when it changes.
    val scrollbackLines = TerminalSessionPrefs(state.settings.terminalScrollback)
        .effectiveScrollback
    // Keyed on the effective value rather than the raw setting, so raw settings that map to the
    // same effective scrollback do not re-apply it.
    LaunchedEffect(scrollbackLines, liveSessions) {
        liveSessions?.allSessions?.forEach { s -> s.liveTerminal?.applyScrollback(scrollbackLines) }
    }

    // A provider is passed rather than a value, so the coordinator sees toggle changes without
    // this effect re-running. It only re-registers when teams or state change.
    LaunchedEffect(teams, state) {
        teams?.setReportSessionsEnabled { state.settings.reportTeamSessions }
    }

    // Re-apply the server clipboard-write permission to every open session when it changes.
    val allowClipboardWrite = state.settings.allowServerClipboardWrite
    // Same pattern as the cursor and scrollback effects: the first run and controller replacement
    // also push the current permission to every open session.
    LaunchedEffect(allowClipboardWrite, liveSessions) {
        liveSessions?.allSessions?.forEach { s ->
            s.liveTerminal?.applyClipboardWriteEnabled(allowClipboardWrite)
        }
    }

    val terminalFont = state.settings.terminalFont
    val terminalFontSize = state.settings.terminalFontSize
    val terminalLineHeight = state.settings.terminalLineHeight
    val terminalLetterSpacing = state.settings.terminalLetterSpacing
    // Keyed on the four settings values, so readers of LocalTerminalAppearance only see a new
    // instance when one of them changes.
    val terminalAppearance = remember(terminalFont, terminalFontSize, terminalLineHeight, terminalLetterSpacing) {
        TerminalAppearance(
            state.settings.terminalFont,
            state.settings.terminalFontSize,
            state.settings.terminalLineHeight,
            state.settings.terminalLetterSpacing,
        )
    }

    // The AI assistant answers in the language of the current app locale.
    val aiLocaleTag = LocalAppLocale.current
    // Runs after every successful composition and replaces the provider with one that captures the
    // locale from that composition, so a locale change takes effect on the next request.
    SideEffect {
        ai?.setUiLanguageProvider {
            aiResponseLanguageName(aiLocaleTag)
        }
    }

    // A custom terminal theme wins; otherwise the theme follows the app theme mode, where the
    // system dark flag is only queried for the system mode.
    val termSystemDark = systemInDarkTheme(
        !state.settings.customTerminalTheme && state.settings.themeMode == ThemeMode.SYSTEM,
    )
    // Recomputed on every composition from state.settings, so switching the theme mode or the
    // system dark flag swaps the provided theme immediately.
    val effectiveTerminalTheme =
        if (state.settings.customTerminalTheme) {
            state.settings.terminalTheme
        } else {
            TerminalThemes.fromId(
                terminalThemeId(state.settings.themeMode, termSystemDark),
            )
        }

    // One crypto instance for the lifetime of this composition, provided to every screen via
    // LocalVaultCrypto.
    val crypto = remember { IonspinVaultCrypto() }

    // The shell draws in the palette of the chosen theme mode.
    GarrinorTheme(state.settings.themeMode) { CompositionLocalProvider(
        LocalKeyboardInteractive provides keyboardInteractive,
        LocalHostTrust provides hostTrust,
        LocalFonts provides fonts,
        LocalHosts provides hosts,
        LocalSessions provides liveSessions,
        LocalKnownHosts provides knownHosts,
        LocalTrustedCas provides trustedCas,
        LocalSshKeyGenerator provides keyGenerator,
        LocalSshCertificateInspector provides certificateInspector,
        LocalSecretFileReader provides secretFiles,
        LocalAudioOutputs provides audioOutputs,
        LocalCredentials provides credentials,
        LocalTestTransport provides (testTransport ?: transport),
        LocalTunnels provides tunnels,
        LocalSnippets provides snippets,
        LocalRunbooks provides runbooks,
        LocalRunbookRunner provides runbookRunner,
        LocalRunbookHistory provides runbookHistory,
        LocalTerminalHistory provides termHistory,
        LocalFeatures provides features,
        LocalSftpPrefs provides sftpPrefs,
        LocalTerminalAppearance provides terminalAppearance,
        LocalTerminalHighlight provides TerminalHighlight(
            state.settings.highlightCommandLine,
            state.settings.highlightOutput,
        ),
        LocalTerminalTheme provides effectiveTerminalTheme,
        LocalVault provides vault,
        LocalVaultCrypto provides crypto,
        LocalVaultBiometrics provides biometrics,
        LocalSecurityLog provides securityLog,
        LocalSync provides sync,
        LocalTeams provides teams,
        LocalSessionShare provides sessionShare,
        LocalSharedSessions provides liveShared,
        LocalAi provides ai,
        LocalUpdates provides updates,
    ) {
        if (vault != null) {
            // The auto-lock idle timeout handed to the gate. It is re-read from settings on every
            // composition.
            val idleMs = state.settings.autoLock.idleMs
            // The sync onboarding screen is shown only when a sync coordinator was supplied.
            val onboarding: (@Composable (() -> Unit) -> Unit)? =
                if (sync != null) {
                    { done ->
                        LockWindowChrome(windowChrome) {
                            SyncOnboardingScreen(sync, done)
                        }
                    }
                } else {
                    // With no sync coordinator the gate is given no onboarding screen at all.
                    null
                }
            // Busy while a session write or a runbook step is in flight.
            val isBusy = remember(liveSessions, runbookRunner) {
                { liveSessions?.writeInFlight == true || runbookRunner?.stepInFlight == true }
            }
            // Lock teardown shared by every lock path.
            val tearDown = remember(tunnels, liveSessions, sync, snippets, runbookRunner,
                keyboardInteractive, hostTrust, state) {
                {
                    // Every lock path runs this same teardown over tunnels, sessions, sync,
                    // snippets, runbook runner and the pending prompt controllers. It finishes by
                    // closing the sync setup dialog.
                    tearDownForLock(tunnels, liveSessions, sync, snippets, runbookRunner,
                        keyboardInteractive, hostTrust,
                        state::closeSyncSetup)
                }
            }
            // Every pre-unlock surface is wrapped in LockWindowChrome so the host titlebar stays
            // usable while locked. The unlocked shell receives the gate's own onLock, so locking
            // from the shell goes through the gate.
            VaultGate(
                vault,
                biometrics,
                securityLog,
                idleMs,
                isBusy,
                onLock = tearDown,
                onReset = onVaultReset,
                createScreen = { error, onCreate, onPairingComplete ->
                    LockWindowChrome(windowChrome) { DesktopCreateScreen(error, onCreate, sync, onPairingComplete) }
                },
                unlockScreen = { error, canBio, onUnlock, onBio, onForgot ->
                    LockWindowChrome(windowChrome) { DesktopUnlockScreen(error, canBio, onUnlock, onBio, onForgot) }
                },
                onboarding = onboarding,
                corruptedScreen = { onReset ->
                    LockWindowChrome(windowChrome) { DesktopCorruptedScreen(onReset) }
                },
                resetScreen = { onConfirm, onCancel ->
                    LockWindowChrome(windowChrome) { DesktopResetScreen(onConfirm, onCancel) }
                },
                mountChrome = { onLock ->
                    DesktopChrome(state, onLock, liveSessions, credentials, unlocked,
                        customGroupsProvider, windowChrome)
                },
            )
        } else {
            // No vault: the shell is mounted directly, without a lock callback.
            DesktopChrome(state, null, liveSessions, credentials, unlocked,
                customGroupsProvider, windowChrome)
        }
    } }
}
