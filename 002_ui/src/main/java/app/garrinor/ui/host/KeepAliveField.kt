/*
 * Supplies the keepalive interval choices and turns a number of seconds into display text from the
 * app's string resources.
 */
package app.garrinor.ui.host

import androidx.compose.runtime.Composable
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_keepalive_every
import app.garrinor.ui.generated.resources.conn_keepalive_off
import org.jetbrains.compose.resources.stringResource

// Keepalive interval choices in seconds; 0 disables it.
internal val KEEP_ALIVE_OPTIONS = listOf(0, 30, 60, 120)

/**
 * Zero picks the off text; any other value, such as 60, is passed as the argument to the every
 * text.
 */
@Composable
internal fun keepAliveLabel(seconds: Int): String =
    if (seconds == 0) stringResource(Res.string.conn_keepalive_off) else stringResource(Res.string.conn_keepalive_every, seconds)
