package app.garrinor.ui.vault

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/**
 * Browses for a key file and stores its reference in [keyRef]. A cancelled browse is a silent no-op:
 * [pickSecretFileRef] yields null, so [keyRef] keeps its current value.
 */
@Composable
internal fun rememberKeyFilePicker(browseTitle: String, keyRef: MutableState<String>): () -> Unit {
    val scope = rememberCoroutineScope()
    return browse@{
        // The scope is tied to the composition, so a browse still open when this leaves
        // composition is cancelled and keyRef is never written.
        scope.launch { pickSecretFileRef(browseTitle)?.let { keyRef.value = it } }
    }
}
