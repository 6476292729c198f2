/*
 * Assembles the mobile app's runtime from the dependency bundle and the settings state. Each
 * controller is remembered against the dependencies it reads, so a new transport, vault or scope
 * builds a fresh one. Keyed effects push terminal settings from `state` into sessions that are
 * already open, while new connections read the same settings through a prefs lambda. Only
 * controllers this function built are closed or disposed here; passed-in ones stay the caller's
 * responsibility. The lock path hands the tunnels, sessions, sync, snippets, runbook runner and
 * both prompt controllers to one teardown call.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.garrinor.shared.ai.AiSettingsStore
import app.garrinor.shared.terminal.VaultTerminalHistoryStore
import app.garrinor.shared.vault.IonspinVaultCrypto
import app.garrinor.shared.vnc.VncRemoteDesktop
import app.garrinor.ui.AppDependencies
import app.garrinor.ui.ai.AiAssistantController
import app.garrinor.ui.ai.aiProviderFactory
import app.garrinor.ui.app.FeatureFlags
import app.garrinor.ui.app.LocalAi
import app.garrinor.ui.app.LocalAudioOutputs
import app.garrinor.ui.app.LocalFeatures
import app.garrinor.ui.app.LocalHostTrust
import app.garrinor.ui.app.LocalHosts
import app.garrinor.ui.app.LocalKeepAliveBridge
import app.garrinor.ui.app.LocalKeyboardInteractive
import app.garrinor.ui.app.LocalKnownHosts
import app.garrinor.ui.app.LocalRunbookHistory
import app.garrinor.ui.app.LocalRunbookRunner
import app.garrinor.ui.app.LocalRunbooks
import app.garrinor.ui.app.LocalSecretFileReader
import app.garrinor.ui.app.LocalSecurityLog
import app.garrinor.ui.app.LocalSessionShare
import app.garrinor.ui.app.LocalSessions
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
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.connection.ConnectionController
import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.design.DesignFonts
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.rememberMaterialSymbols
import app.garrinor.ui.design.rememberMono
import app.garrinor.ui.design.rememberUiFont
import app.garrinor.ui.i18n.LocalAppLocale
import app.garrinor.ui.i18n.aiResponseLanguageName
import app.garrinor.ui.remote.RemoteDesktopController
import app.garrinor.ui.remote.rdpSessionFactory
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.sync.SyncOnboardingScreen
import app.garrinor.ui.sync.SyncStatus
import app.garrinor.ui.terminal.LocalTerminalAppearance
import app.garrinor.ui.terminal.LocalTerminalHighlight
import app.garrinor.ui.terminal.LocalTerminalTheme
import app.garrinor.ui.terminal.TerminalAppearance
import app.garrinor.ui.terminal.TerminalHighlight
import app.garrinor.ui.terminal.TerminalSessionPrefs
import app.garrinor.ui.terminal.TerminalThemes
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.theme.GarrinorTheme
import app.garrinor.ui.theme.ThemeMode
import app.garrinor.ui.theme.systemInDarkTheme
import app.garrinor.ui.theme.terminalThemeId
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.update.UpdateNoticeController
import app.garrinor.ui.update.updateNoticeController
import app.garrinor.ui.vault.ResetScope
import app.garrinor.ui.vault.VaultGate
import app.garrinor.ui.vault.tearDownForLock

/**
 * Root composable of the mobile design: wires the shared services from
 * [AppDependencies] into composition locals, builds the session, AI and
 * update-notice controllers, and mounts the mobile chrome — behind the
 * vault's create/unlock gate when a vault is wired.
 */
@Suppress("LongParameterList")
@Composable
fun MobileDesignApp(
    deps: AppDependencies = AppDependencies(),
    keyboardInteractive: KeyboardInteractivePromptController? = null,
    hostTrust: HostTrustPromptController? = null,
    /** The mobile shell's settings state; callers and tests may pass their own. */
    state: MobileDesignState = remember { MobileDesignState() },
    /** Feature flags exposed through [LocalFeatures]. */
    features: FeatureFlags = FeatureFlags(),
    sessions: SessionsController? = null,
    /** Pre-built AI assistant used instead of the one built from `deps.vault`. */
    aiOverride: AiAssistantController? = null,
    /** Pre-built update-notice controller used instead of the one built
     *  from `deps.vault` by [updateNoticeController]. */
    updatesOverride: UpdateNoticeController? = null,
    onVaultUnlocked: () -> Unit = {},
    onVaultReset: (ResetScope) -> Unit = {},
) {
    // The three font loaders are remembered by their own helpers; the `DesignFonts` wrapper is
    // rebuilt on each recomposition and reaches the tree through `LocalFonts`.
    val fonts = DesignFonts(rememberUiFont(), rememberMono(), rememberMaterialSymbols())
    // This scope is cancelled when the composable leaves composition, which stops every coroutine
    // of the controllers that capture it; it is also a remember key, so a new scope rebuilds them.
    val scope = rememberCoroutineScope()
    // Terminal history persisted through the vault; absent when no vault is wired.
    val termHistory = remember(deps.vault) { deps.vault?.let { VaultTerminalHistoryStore(it) } }
    // A caller-supplied controller is used as-is; otherwise one is built per transport, scope,
    // vault and teams combination, and it stays null when no transport is wired. `termHistory` is
    // not a key, but it follows `deps.vault`, which is one.
    val liveSessions = sessions ?: remember(
        deps.transport,
        scope,
        deps.vault,
        deps.teams,
    ) {
        // The captured counter yields ids "sess-0", "sess-1" and so on, and it restarts at 0
        // whenever the controller is rebuilt. The prefs lambda reads `state` each time it is
        // called, so a connection gets the current scrollback, cursor and clipboard settings. The
        // VNC factories exist only when a VNC transport is wired.
        deps.transport?.let { t ->
            var counter = 0
            SessionsController(
                newId = { "sess-${counter++}" },
                connectionFactory = { ConnectionController(t, scope, history = termHistory, prefs = { TerminalSessionPrefs(state.terminalScrollback, state.terminalCursorStyle, state.allowServerClipboardWrite) }) },
                vncFactory = deps.vncTransport?.let { { RemoteDesktopController(scope) } },
                vncSessionFactory = deps.vncTransport?.let { vt -> { target, credentials -> VncRemoteDesktop(vt.connect(target, credentials)) } },
                rdpSessionFactory = deps.rdpTransport?.let { rdpSessionFactory(it) },
                onConnected = { hostId -> deps.teams?.reportSessionOpened(hostId) },
            )
        }
    }
    // Captured so that disposal closes only sessions this function built; a passed-in controller
    // is never closed here.
    val ownsSessions = sessions == null
    // This runs when the composable leaves composition and also when `liveSessions` changes, so a
    // rebuilt controller closes every session of the one it replaces.
    DisposableEffect(liveSessions) {
        onDispose { if (ownsSessions) liveSessions?.closeAll() }
    }
    val cursorStyle = state.terminalCursorStyle
    // Re-applies the cursor style to sessions that are already open whenever the style or the
    // controller changes; sessions without a live terminal are skipped.
    LaunchedEffect(cursorStyle, liveSessions) {
        liveSessions?.allSessions?.forEach { s -> s.liveTerminal?.applyCursorStyle(cursorStyle.shape, cursorStyle.blink) }
    }
    // The raw setting is turned into an effective line count first. The effect below is keyed on
    // that derived number, so a raw change that maps to the same count does not run it again.
    val scrollbackLines = TerminalSessionPrefs(state.terminalScrollback).effectiveScrollback
    LaunchedEffect(scrollbackLines, liveSessions) {
        liveSessions?.allSessions?.forEach { s -> s.liveTerminal?.applyScrollback(scrollbackLines) }
    }
    // Apply the active team's enforced settings to the mobile state whenever
    // the team coordinator or the state changes.
    val teams = deps.teams
    // Only a successful lookup changes the state, and only the config half of the returned pair is
    // used; a failure leaves the current settings in place.
    LaunchedEffect(teams, state) {
        deps.teams?.activeTeamConfig()?.onSuccess { (cfg, _) -> state.applyTeamConfig(cfg) }
    }
    // Push the clipboard-write permission to the live sessions when it changes.
    val allowClipboardWrite = state.allowServerClipboardWrite
    LaunchedEffect(allowClipboardWrite, liveSessions) {
        liveSessions?.allSessions?.forEach { s -> s.liveTerminal?.applyClipboardWriteEnabled(allowClipboardWrite) }
    }
    // Keyed on the four appearance fields, so readers of `LocalTerminalAppearance` get the same
    // instance until one of them changes.
    val appearance = remember(
        state.terminalFont,
        state.terminalFontSize,
        state.terminalLineHeight,
        state.terminalLetterSpacing,
    ) {
        TerminalAppearance(
            font = state.terminalFont,
            fontSizeSp = state.terminalFontSize,
            lineHeight = state.terminalLineHeight,
            letterSpacingSp = state.terminalLetterSpacing,
        )
    }
    // Builds the AI assistant from the vault, with the local engine's models, unless [aiOverride]
    // is given.
    val builtAi = remember(deps.vault, scope, aiOverride) {
        // Returning null when an override is given avoids building a second controller and its
        // vault-backed settings store. Without a local engine, every model reports as not
        // installed and no local models controller is passed.
        if (aiOverride != null) null else deps.vault?.let { v ->
            val store = AiSettingsStore(v)
            AiAssistantController(
                initialSettings = store.load(),
                saver = store::save,
                providerFactory = aiProviderFactory(deps.localAi),
                scope = scope,
                settingsLoader = store::load,
                localModelInstalled = { m -> deps.localAi?.installed(m) ?: false },
                localModels = deps.localAi?.modelsController(scope),
            )
        }
    }
    // Null when there is no override and no vault, and several readers below call it with `?.`.
    val ai = aiOverride ?: builtAi
    // A controller built here is disposed when the composable leaves composition or when the vault
    // or scope rebuilds it; an override is never disposed here.
    val builtUpdates = remember(deps.vault, scope) {
        deps.vault?.let { updateNoticeController(it, scope) }
    }
    DisposableEffect(builtUpdates) {
        onDispose { builtUpdates?.dispose() }
    }
    val updates = updatesOverride ?: builtUpdates
    // React to sync status changes in the AI assistant and the update notice.
    val syncStatus = deps.sync?.status?.collectAsState()?.value
    // Keyed on the status value, so this runs on a change into `Failed`; a repeated equal
    // `Failed` status does not clear again.
    LaunchedEffect(syncStatus) {
        // Both calls are null-safe, so a missing assistant or update controller simply skips its
        // part of the reset.
        if (syncStatus is SyncStatus.Failed) {
            ai?.clearCloud()
            updates?.clear()
        }
    }
    val uiLocale = LocalAppLocale.current
    // `SideEffect` runs after every successful recomposition and registers a new closure over the
    // current locale, so AI replies follow a change of UI language.
    SideEffect { ai?.setUiLanguageProvider { aiResponseLanguageName(uiLocale) } }
    // A custom terminal theme wins; otherwise the theme mode and the system's
    // darkness select the palette.
    val termSystemDark = systemInDarkTheme(
        !state.customTerminalTheme && state.themeMode == ThemeMode.SYSTEM,
    )
    // Example: with no custom theme, mode SYSTEM and a dark system, the id comes from
    // `terminalThemeId(SYSTEM, true)`. With a custom theme, the stored palette is used whatever
    // the mode.
    val effectiveTerminalTheme = if (state.customTerminalTheme) {
        state.terminalTheme
    } else {
        TerminalThemes.fromId(terminalThemeId(state.themeMode, termSystemDark))
    }
    // Remembered with no keys, so one crypto instance serves the whole life of this composition.
    val crypto = remember { IonspinVaultCrypto() }

    // Several provided values may be null, depending on what `deps` wires in and which optional
    // controllers are passed.
    // The shell draws in the palette of the chosen theme mode.
    GarrinorTheme(state.themeMode) { CompositionLocalProvider(
        LocalKeyboardInteractive provides keyboardInteractive,
        LocalHostTrust provides hostTrust,
        LocalFonts provides fonts,
        LocalTerminalAppearance provides appearance,
        LocalTerminalHighlight provides TerminalHighlight(
            state.highlightCommandLine,
            state.highlightOutput,
        ),
        LocalTerminalTheme provides effectiveTerminalTheme,
        LocalHosts provides deps.hosts,
        LocalSessions provides liveSessions,
        LocalKnownHosts provides deps.knownHosts,
        LocalTrustedCas provides deps.trustedCas,
        LocalTestTransport provides deps.probeTransport,
        LocalFeatures provides features,
        LocalAi provides ai,
        LocalUpdates provides updates,
        LocalSshKeyGenerator provides deps.keyGenerator,
        LocalSshCertificateInspector provides deps.certificateInspector,
        LocalSecretFileReader provides deps.secretFiles,
        LocalAudioOutputs provides deps.audioOutputs,
        LocalTunnels provides deps.tunnels,
        LocalSnippets provides deps.snippets,
        LocalRunbooks provides deps.runbooks,
        LocalRunbookRunner provides deps.runbookRunner,
        LocalRunbookHistory provides deps.runbookHistory,
        LocalTerminalHistory provides termHistory,
        LocalVault provides deps.vault,
        LocalVaultCrypto provides crypto,
        LocalVaultBiometrics provides deps.biometrics,
        LocalSecurityLog provides deps.securityLog,
        LocalSync provides deps.sync,
        LocalTeams provides deps.teams,
        LocalSessionShare provides deps.sessionShare,
        LocalSharedSessions provides deps.sharedSessions,
        LocalKeepAliveBridge provides deps.keepAliveBridge,
    ) {
        // `Garrinor.colors` is read inside `GarrinorTheme`, so the background follows the chosen
        // theme mode.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Garrinor.colors.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            // With a vault wired, the chrome sits behind the vault's
            // create/unlock gate; without one it is shown directly.
            val vaultNow = deps.vault
            // The gate gets the auto-lock idle time and a busy check. Its lock handler tears down
            // live connections and pending prompts, and `mountChrome` receives the gate's own lock
            // action to pass on to the chrome.
            if (vaultNow != null) {
                VaultGate(
                    vault = vaultNow,
                    biometrics = deps.biometrics,
                    securityLog = deps.securityLog,
                    idleMs = state.autoLock.idleMs,
                    // True while a terminal write or a runbook step is in flight.
                    isBusy = {
                        liveSessions?.writeInFlight == true ||
                            deps.runbookRunner?.stepInFlight == true
                    },
                    onLock = {
                        tearDownForLock(
                            tunnels = deps.tunnels,
                            sessions = liveSessions,
                            sync = deps.sync,
                            snippets = deps.snippets,
                            runbooks = deps.runbookRunner,
                            keyboardInteractive = keyboardInteractive,
                            hostTrust = hostTrust,
                        )
                    },
                    onReset = onVaultReset,
                    // Create form, with joining through sync pairing as an alternative.
                    createScreen = { error, onCreate, onPairingComplete ->
                        MobileCreateScreen(error, onCreate, deps.sync, onPairingComplete)
                    },
                    unlockScreen = MobileDesignAppSingletons.UnlockScreenLambda,
                    // Sync onboarding is only offered when a sync client is wired.
                    onboarding = deps.sync?.let { s ->
                        { done -> SyncOnboardingScreen(sync = s, onBack = done) }
                    },
                    corruptedScreen = MobileDesignAppSingletons.CorruptedScreenLambda,
                    biometricOffer = MobileDesignAppSingletons.BiometricOfferLambda,
                    lockedScreen = { MobileLockedScreen() },
                    resetScreen = { onConfirm, onCancel -> MobileResetScreen(onConfirm, onCancel) },
                    loadingScreen = { MobileVaultLoadingScreen() },
                    mountChrome = { onLock ->
                        MobileChrome(
                            state = state,
                            onLock = onLock,
                            sessions = liveSessions,
                            credentials = deps.credentials,
                            onVaultUnlocked = onVaultUnlocked,
                            ai = ai,
                            updates = updates,
                        )
                    },
                )
            } else {
                // Without a vault, `onLock` is null, so the chrome gets no lock action; the other
                // arguments match the vault branch.
                MobileChrome(
                    state = state,
                    onLock = null,
                    sessions = liveSessions,
                    credentials = deps.credentials,
                    onVaultUnlocked = onVaultUnlocked,
                    ai = ai,
                    updates = updates,
                )
            }
        }
    } }
}
