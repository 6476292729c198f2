package app.garrinor.ui.tunnel

import androidx.compose.runtime.Composable
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ports_service_port
import org.jetbrains.compose.resources.stringResource

/**
 * The text for a scan failure: the localized [TunnelUnavailable] reason when there
 * is one, otherwise the raw message.
 */
@Composable
fun serviceScanFailureText(state: ServiceScanState.Failed): String =
    state.reason?.let { tunnelUnavailableText(it) } ?: state.message

/**
 * What to call [service]: its process name when the scan captured one, else the
 * port itself.
 */
@Composable
fun serviceLabel(service: ListeningService): String =
    service.process ?: stringResource(Res.string.ports_service_port, service.port)
