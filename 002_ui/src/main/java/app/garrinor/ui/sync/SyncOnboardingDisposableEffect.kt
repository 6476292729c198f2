package app.garrinor.ui.sync

import androidx.compose.runtime.DisposableEffectResult

// Cancels any pending password replace when disposed
class SyncOnboardingDisposableEffect(
	private val sync: SyncCoordinator,
) : DisposableEffectResult {
	/**
	 * Compose calls this when the effect leaves composition or its keys change.
	 */
	override fun dispose() = sync.cancelPasswordReplace()
}
