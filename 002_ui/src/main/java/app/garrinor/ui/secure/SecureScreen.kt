/*
 * Reference-counts one platform no-screenshot flag across every SecureScreen in composition. Each
 * SecureScreen acquires when it enters and releases when it leaves. The platform hook runs only
 * when the count goes from zero to one and from one to zero, and on desktop that hook does
 * nothing.
 */
package app.garrinor.ui.secure

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * One platform flag held by any number of screens: [apply] gets true when the first holder
 * [acquire]s it and false when the last one [release]s it.
 */
class SecureFlagController(private val apply: (Boolean) -> Unit) {
    private var holders = 0

    fun acquire() {
        // The post-increment compares the old count, so only the first holder turns the flag on.
        if (holders++ == 0) apply(true)
    }

    fun release() {
        // The pre-decrement compares the new count, so the flag turns off only when the last
        // holder leaves.
        if (--holders == 0) apply(false)
    }
}

/**
 * Applies the platform's no-screenshot / no-recents-preview flag. Desktop windows have no such flag,
 * so the request does nothing.
 */
internal fun applyPlatformSecure(on: Boolean) = Unit

private val secureController: SecureFlagController = SecureFlagController(::applyPlatformSecure)

/** Keeps the screen secure (no screenshots or previews) while this is composed. */
@Composable
fun SecureScreen() {
    DisposableEffect(Unit) {
        secureController.acquire()
        onDispose { secureController.release() }
    }
}
