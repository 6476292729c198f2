/*
 * Picks one localized line for a connection error by checking its fields in a fixed priority
 * order: host-key refusal, then serial problem, then mosh setup reason, then the generic failure
 * text. Each branch returns at once, so an error carrying several causes shows only the
 * highest-ranked one.
 */
package app.garrinor.ui.connection

import androidx.compose.runtime.Composable
import app.garrinor.shared.mosh.MoshSetupException
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.conn_error_failed
import app.garrinor.ui.generated.resources.conn_error_failed_detail
import app.garrinor.ui.generated.resources.mosh_err_bootstrap
import app.garrinor.ui.generated.resources.mosh_err_bootstrap_no_output
import app.garrinor.ui.generated.resources.mosh_err_locale
import app.garrinor.ui.generated.resources.mosh_err_not_installed
import app.garrinor.ui.generated.resources.mosh_err_udp
import org.jetbrains.compose.resources.stringResource

/**
 * The user-facing line for a [ConnectionUiState.Error]. Host-key refusals and serial problems get
 * their specific lines; a [ConnectionUiState.Error.moshReason] maps to its own localized line;
 * anything else shows the connect-failed line plus the message when there is one.
 */
@Composable
internal fun connectionErrorText(error: ConnectionUiState.Error): String {
    // The hop flag goes along with the refusal reason, so the line can differ when the refusal
    // happened on a hop.
    error.hostKeyRefusal?.let { reason ->
        return hostKeyRefusalLine(reason, error.hostKeyRefusalOnHop)
    }
    error.serialProblem?.let { problem ->
        return serialProblemText(problem, error.serialDetail)
    }
    val moshReason = error.moshReason
    if (moshReason != null) {
        // This `when` has no else branch, so adding a Reason constant breaks compilation here
        // until it gets a line.
        return when (moshReason) {
            MoshSetupException.Reason.SERVER_NOT_INSTALLED ->
                stringResource(Res.string.mosh_err_not_installed)
            MoshSetupException.Reason.LOCALE_UNSUPPORTED ->
                stringResource(Res.string.mosh_err_locale)
            // A null detail fills the placeholder with the literal "60000–61000".
            MoshSetupException.Reason.UDP_UNREACHABLE ->
                stringResource(Res.string.mosh_err_udp, error.moshDetail ?: "60000–61000")
            MoshSetupException.Reason.BOOTSTRAP_FAILED -> {
                // Blank output counts as none: a detail of "  " selects the no-output line rather
                // than quoting whitespace.
                val detail = error.moshDetail?.takeIf { it.isNotBlank() }
                if (detail != null) {
                    stringResource(Res.string.mosh_err_bootstrap, detail)
                } else {
                    stringResource(Res.string.mosh_err_bootstrap_no_output)
                }
            }
        }
    }
    // The same blank rule applies here: an empty or whitespace message gives the plain
    // connect-failed line.
    val detail = error.message.takeIf { it.isNotBlank() }
    return if (detail != null) {
        stringResource(Res.string.conn_error_failed_detail, detail)
    } else {
        stringResource(Res.string.conn_error_failed)
    }
}
