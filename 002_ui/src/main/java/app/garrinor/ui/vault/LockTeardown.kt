/*
 * Shuts down live work when the vault locks: it closes tunnels, clears each pane's reconnect
 * credentials, pauses sync, dismisses snippet and runbook runs, cancels pending prompts and closes
 * sync setup.
 */
package app.garrinor.ui.vault

import app.garrinor.ui.connection.KeyboardInteractivePromptController
import app.garrinor.ui.runbook.RunbookRunner
import app.garrinor.ui.session.SessionsController
import app.garrinor.ui.snippet.SnippetManager
import app.garrinor.ui.sync.SyncCoordinator
import app.garrinor.ui.trust.HostTrustPromptController
import app.garrinor.ui.tunnel.TunnelManager

/**
 * Every argument may be null, and a null argument skips its step through a safe call, so callers
 * pass only the parts they hold.
 */
fun tearDownForLock(
    tunnels: TunnelManager?,
    sessions: SessionsController?,
    sync: SyncCoordinator?,
    snippets: SnippetManager?,
    runbooks: RunbookRunner? = null,
    keyboardInteractive: KeyboardInteractivePromptController? = null,
    hostTrust: HostTrustPromptController? = null,
    closeSyncSetup: (() -> Unit)? = null,
) {
    // Каждый шаг выполняется отдельно: один throw не обрывает остальной сбор,
    // а первое исключение пробрасывается в конце.
    val f = TeardownFailures()
    f.run { tunnels?.closeAll() }
    // Сбрасываем reconnect-учётки у всех живых панелей, каждую отдельно.
    sessions?.tabs?.forEach { tab -> tab.panes.forEach { pane -> f.run { pane.controller.clearReconnectCredentials() } } }
    f.run { sync?.pauseForLock() }
    f.run { snippets?.dismissRun() }
    f.run { runbooks?.close() }
    f.run { keyboardInteractive?.cancelPending() }
    f.run { hostTrust?.cancelPending() }
    // The sync-setup close runs last among the steps, after sync itself has been paused.
    f.run { closeSyncSetup?.invoke() }
    f.rethrowFirst()
}
