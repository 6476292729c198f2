/*
 * Starts the desktop program and wires its dependencies into the main app composable, keeping a
 * few view preferences in a JSON file in the data folder. main reads settings and the preferences
 * before any window exists, then opens one undecorated window whose title-bar behaviour comes from
 * windowChrome. DesktopProgram builds the controllers once and passes each preference's starting
 * value together with a callback that rewrites the file through savePrefs. The top-level prefs
 * variable is the single copy read at start and updated on every change.
 */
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
import app.garrinor.shared.io.PrivateConfig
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
import app.garrinor.ui.i18n.ProvideAppLocale
import app.garrinor.ui.realAppDependencies
import app.garrinor.ui.reloadAfterUnlock
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.update.updateNoticeController
import java.awt.MouseInfo
import java.awt.Point
import java.nio.file.Files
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

/**
 * ignoreUnknownKeys lets a file with fields this class lacks still load; fields missing from the
 * file take the defaults in DesktopUiPrefs.
 */
private val prefsJson = Json { ignoreUnknownKeys = true }
/**
 * A getter, so the data folder is resolved on each access rather than once.
 */
private val prefsFile get() = PrivateConfig.dataDir().resolve("desktop-ui.json")

/**
 * Any failure, such as a missing file or bad JSON, yields the defaults instead of stopping
 * start-up; the next save then overwrites the file.
 */
private fun loadPrefs(): DesktopUiPrefs =
    runCatching { prefsJson.decodeFromString<DesktopUiPrefs>(Files.readString(prefsFile)) }.getOrDefault(DesktopUiPrefs())

/**
 * Must be filled by loadPrefs before the first savePrefs, or that save would write defaults over
 * every field kept in the file.
 */
private var prefs = DesktopUiPrefs()

/**
 * Each change is applied to the current copy and the whole object is written out, so changing one
 * field keeps the others.
 */
private fun savePrefs(change: (DesktopUiPrefs) -> DesktopUiPrefs) {
    prefs = change(prefs)
    PrivateConfig.writePrivateFile(prefsFile, prefsJson.encodeToString(DesktopUiPrefs.serializer(), prefs).encodeToByteArray())
}

/** Starts the desktop program: one undecorated window over the vault in the data folder. */
fun main() {
    val settings = DesktopSettingsState(AppSettingsStore())
    // The render backend is applied before application opens any window.
    applyRenderBackend(settings.renderBackend)
    prefs = loadPrefs()
    application {
        // The window starts at 1280 × 820 dp.
        val windowState = rememberWindowState(size = DpSize(1280.dp, 820.dp))
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = "Garrinor",
            icon = painterResource(Res.drawable.garrinor_icon),
            undecorated = true,
        ) {
            // remember keeps one WindowChrome, and with it one WindowDragGesture, for the window's
            // life instead of building new ones on recomposition.
            val chrome = remember { windowChrome(windowState, ::exitApplication) }
            ProvideAppLocale(settings.uiLanguage) { DesktopProgram(settings, chrome) }
        }
    }
}

// The window's own title bar: minimise, maximise, close, fullscreen and dragging by WindowDragGesture.
private fun FrameWindowScope.windowChrome(state: WindowState, close: () -> Unit): WindowChrome {
    // This one gesture is shared by every drag area built from the returned chrome.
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
                    // The loop runs for as long as the pointer input is attached, reading each
                    // pointer event on the area.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            // press fires only on a fresh button-down in this event, release once
                            // no pointer is down at all.
                            if (event.changes.any { it.pressed && !it.previousPressed }) gesture.press()
                            if (event.changes.none { it.pressed }) gesture.release()
                            // The pointer's screen position comes from AWT; when it is not
                            // available the event is skipped.
                            val pointer = MouseInfo.getPointerInfo()?.location ?: continue
                            // drag is told the window may move only when placement is Floating; a
                            // null result leaves the window where it is, else its location is set
                            // to the returned point.
                            gesture.drag(pointer, window.location, state.placement == WindowPlacement.Floating)
                                ?.let { window.location = Point(it.x, it.y) }
                        }
                    }
                },
            ) { content() }
        },
    )
}

/**
 * Builds the controllers once per composition of the window and hands them, with the saved
 * preferences, to DesktopDesignApp.
 */
@Composable
private fun DesktopProgram(settings: DesktopSettingsState, chrome: WindowChrome) {
    val scope = rememberCoroutineScope()
    val keyboardInteractive = remember { KeyboardInteractivePromptController() }
    val hostTrust = remember { HostTrustPromptController() }
    val deps = remember { realAppDependencies(scope, keyboardInteractive, hostTrust) }
    // The program cannot run without a vault; checkNotNull throws if the dependencies have none.
    val vault = checkNotNull(deps.vault)
    // The AI controller starts from settings loaded from the vault, saves through store::save and
    // reloads through store::load; a model counts as installed only when local AI exists and says
    // so.
    val ai = remember {
        val store = AiSettingsStore(vault)
        val localAi = deps.localAi
        AiAssistantController(store.load(), store::save, aiProviderFactory(localAi), scope, store::load, { localAi?.installed(it) == true }, localAi?.modelsController(scope))
    }
    val updates = remember { updateNoticeController(vault, scope) }
    // Each initial value is paired with a callback that saves the change; customGroupsProvider
    // reads prefs when called, so it sees groups saved since start.
    DesktopDesignApp(
        keyboardInteractive = keyboardInteractive,
        hostTrust = hostTrust,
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
        vault = vault,
        securityLog = deps.securityLog,
        hosts = deps.hosts,
        transport = deps.transport,
        vncTransport = deps.vncTransport,
        rdpTransport = deps.rdpTransport,
        audioOutputs = deps.audioOutputs,
        credentials = deps.credentials,
        knownHosts = deps.knownHosts,
        trustedCas = deps.trustedCas,
        keyGenerator = deps.keyGenerator,
        certificateInspector = deps.certificateInspector,
        secretFiles = deps.secretFiles,
        tunnels = deps.tunnels,
        snippets = deps.snippets,
        runbooks = deps.runbooks,
        runbookRunner = deps.runbookRunner,
        runbookHistory = deps.runbookHistory,
        sync = deps.sync,
        teams = deps.teams,
        sessionShare = deps.sessionShare,
        ai = ai,
        updates = updates,
        features = FeatureFlags(ai = true),
        onVaultUnlocked = deps::reloadAfterUnlock,
        onVaultReset = { deps.sync?.forgetAfterReset() },
        customGroupsProvider = { prefs.customGroups },
        windowChrome = chrome,
    )
}
