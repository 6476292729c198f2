/*
 * Returns a callback that browses for a certificate file and stores the chosen reference in
 * certRef.
 */
package app.garrinor.ui.vault

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** As [rememberKeyFilePicker], but for a certificate file. */
@Composable
internal fun rememberCertFilePicker(browseTitle: String, certRef: MutableState<String>): () -> Unit {
    val scope = rememberCoroutineScope()
    return browse@{
        // The remembered scope cancels a pending browse when this composable leaves composition.
        scope.launch { pickSecretFileRef(browseTitle)?.let { certRef.value = it } }
    }
}
