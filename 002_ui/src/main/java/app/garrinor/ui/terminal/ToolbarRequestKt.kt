@file:JvmName("ToolbarRequestKt")

package app.garrinor.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Run [action] each time [request] is raised while this is composed.
 *
 * An already-raised request runs as soon as this composes. The effect is keyed on [request] and
 * its pending flag; [action] is kept up to date but does not key the effect.
 *
 * @param request Shared handle, or `null` when none exists.
 * @param action Invoked once per taken request.
 */
@Composable
fun OnToolbarRequest(request: ToolbarRequest?, action: () -> Unit) {
    val currentAction = rememberUpdatedState(action)
    // A null request counts as never pending.
    val pending = request?.pending == true
    // Keyed on pending: take() clears it, which relaunches the effect once more with false, doing
    // nothing until the next raise.
    LaunchedEffect(request, pending) {
        if (pending) {
            if (request?.take() == true) currentAction.value()
        }
    }
}
