package app.garrinor.ui.sync

import androidx.compose.runtime.MutableState

/**
 * Stores [typed] as the team's web password, then reports the outcome
 * through [result]. [busy] is reset on every path. On success [editing]
 * and [checked] are reset and [reload] is bumped.
 */
internal suspend fun submitWebAccess(
    sync: SyncCoordinator,
    typed: CharArray,
    busy: MutableState<Boolean>,
    result: MutableState<WebAccessChange?>,
    editing: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    val outcome = try {
        sync.setWebPassword(typed)
    } finally {
        // Reset before result is written, and also when setWebPassword throws, leaving result
        // unchanged.
        busy.value = false
    }
    result.value = outcome
    if (outcome is WebAccessChange.Success) {
        editing.value = false
        checked.value = false
        // Incremented, so each success yields a distinct reload value.
        reload.value = reload.value + 1
    }
}
