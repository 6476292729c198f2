package app.garrinor.ui.files

import org.jetbrains.compose.resources.StringResource

/** One key of the [FKeyBar]: F[n] with its [label]; [done] false marks it with an asterisk. */
data class FKeyDef(
    val n: Int,
    val label: StringResource,
    val enabled: Boolean = true,
    val done: Boolean = true,
)
