package app.garrinor.ui.sftp

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Tells [onEditing] that editing has ended once the filter field's effect
 * is disposed.
 */
internal fun DisposableEffectScope.endEditingOnDispose(onEditing: (Boolean) -> Unit): DisposableEffectResult =
    onDispose {
        // Runs whenever the field leaves composition, so editing is not left reported as on.
        onEditing(false)
    }
