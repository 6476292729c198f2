/*
 * Forwards each press-release interaction to the current select callback. The callback is read
 * from State at emit time, so later changes still apply.
 */
package app.garrinor.ui.terminal

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectClickCollector(private val select: State<(() -> Unit)?>) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is PressInteraction.Release) select.value?.invoke()
    }
}
