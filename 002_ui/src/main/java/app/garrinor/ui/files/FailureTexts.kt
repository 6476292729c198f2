/*
 * Turns transfer and file-browser failure kinds into localised messages for the files screens.
 * Each function is a when used as an expression with no else branch, so it must cover every case
 * of its type; a case added to either type will not compile until it gets a string here.
 */
package app.garrinor.ui.files

import androidx.compose.runtime.Composable
import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.sftp_err_already_exists
import app.garrinor.ui.generated.resources.sftp_err_failed
import app.garrinor.ui.generated.resources.sftp_err_not_a_directory
import app.garrinor.ui.generated.resources.sftp_err_not_found
import app.garrinor.ui.generated.resources.sftp_err_permission_denied
import app.garrinor.ui.generated.resources.sftp_err_session_closed
import app.garrinor.ui.generated.resources.sftp_fail_delete_source
import app.garrinor.ui.generated.resources.sftp_fail_illegal_name
import app.garrinor.ui.generated.resources.sftp_fail_open_source
import app.garrinor.ui.generated.resources.sftp_fail_open_target
import app.garrinor.ui.generated.resources.sftp_fail_session_closed
import app.garrinor.ui.generated.resources.sftp_fail_transfer
import app.garrinor.ui.generated.resources.sftp_fail_tree_too_large
import org.jetbrains.compose.resources.stringResource

/** Why a transfer failed, as its queue row says it. */
@Composable
fun transferFailureText(failure: FileTransferFailure): String =
    stringResource(
        when (failure) {
            // Transfer failures use the sftp_fail_ strings shown in a queue row, while browser
            // failures below use the sftp_err_ strings.
            FileTransferFailure.Transfer -> Res.string.sftp_fail_transfer
            FileTransferFailure.DeleteSource -> Res.string.sftp_fail_delete_source
            FileTransferFailure.IllegalName -> Res.string.sftp_fail_illegal_name
            FileTransferFailure.OpenSource -> Res.string.sftp_fail_open_source
            FileTransferFailure.OpenTarget -> Res.string.sftp_fail_open_target
            // SessionClosed exists in both types but maps to different strings:
            // sftp_fail_session_closed here and sftp_err_session_closed below.
            FileTransferFailure.SessionClosed -> Res.string.sftp_fail_session_closed
            FileTransferFailure.TreeTooLarge -> Res.string.sftp_fail_tree_too_large
        },
    )

/** Why a listing or a file operation failed. */
@Composable
fun fileBrowserFailureText(failure: FileBrowserFailure): String =
    stringResource(
        when (failure) {
            // Each browser failure kind has its own string; Failed gets sftp_err_failed.
            FileBrowserFailure.NotFound -> Res.string.sftp_err_not_found
            FileBrowserFailure.PermissionDenied -> Res.string.sftp_err_permission_denied
            FileBrowserFailure.NotADirectory -> Res.string.sftp_err_not_a_directory
            FileBrowserFailure.AlreadyExists -> Res.string.sftp_err_already_exists
            FileBrowserFailure.SessionClosed -> Res.string.sftp_err_session_closed
            FileBrowserFailure.Failed -> Res.string.sftp_err_failed
        },
    )
