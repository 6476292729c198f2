/*
 * Turns each share failure into a string resource, and composables into the localized text for
 * that resource.
 */
package app.garrinor.ui.share

import androidx.compose.runtime.Composable
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.share_fail_network
import app.garrinor.ui.generated.resources.share_fail_no_key
import app.garrinor.ui.generated.resources.share_fail_not_connected
import app.garrinor.ui.generated.resources.share_fail_rejected
import app.garrinor.ui.generated.resources.share_fail_server
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Friendly copy for a host-side share-lifecycle failure. */
@Composable
fun shareFailureText(reason: ShareFailure): String = stringResource(shareFailureResource(reason))

/**
 * Not composable, so callers outside composition can keep the resource; the exhaustive when means
 * a new ShareFailure needs a branch here.
 */
fun shareFailureResource(reason: ShareFailure): StringResource = when (reason) {
    ShareFailure.NotConnected -> Res.string.share_fail_not_connected
    // Shown when sealing the session name for the team fails, even if the connection is also
    // missing.
    ShareFailure.NoTeamKey -> Res.string.share_fail_no_key
    // Covers IO errors and a relay the server closed unasked.
    ShareFailure.Network -> Res.string.share_fail_network
    // Any HTTP error status below 500.
    ShareFailure.Rejected -> Res.string.share_fail_rejected
    ShareFailure.ServerError -> Res.string.share_fail_server
}
