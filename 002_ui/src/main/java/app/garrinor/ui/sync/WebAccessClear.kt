package app.garrinor.ui.sync

import androidx.compose.runtime.MutableState

/**
 * Clears the stored web password, reporting the outcome through
 * [result]. [busy] is reset on every path. On success [editing] and
 * [checked] are reset and [reload] is bumped.
 */
internal suspend fun clearWebAccess(
    sync: SyncCoordinator,
    busy: MutableState<Boolean>,
    result: MutableState<WebAccessChange?>,
    editing: MutableState<Boolean>,
    checked: MutableState<Boolean>,
    reload: MutableState<Int>,
) {
    val outcome = try {
        sync.clearWebPassword()
    } finally {
        // Runs even if clearWebPassword throws; the exception then propagates and result keeps its
        // old value.
        busy.value = false
    }
    result.value = outcome
    if (outcome is WebAccessChange.Success) {
        editing.value = false
        checked.value = false
        // Incremented, so each success yields a new value.
        reload.value = reload.value + 1
    }
}
