package app.garrinor.ui.known

import androidx.compose.runtime.Immutable

/**
 * A learned host key paired with its trust [status].
 */
@Immutable
data class KnownHostEntry(
    val host: app.garrinor.shared.ssh.KnownHost,
    val status: KnownHostStatus,
)
