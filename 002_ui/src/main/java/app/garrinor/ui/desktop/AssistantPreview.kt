/*
 * Renders the desktop assistant panel from a fixed two-turn conversation with every callback left
 * empty, so it can be drawn without any provider, session or terminal behind it.
 */
package app.garrinor.ui.desktop

import androidx.compose.runtime.Composable
import app.garrinor.shared.ai.AiRole
import app.garrinor.ui.ai.AiTurn
import app.garrinor.ui.ai.AssistantCommandActions
import app.garrinor.ui.ai.AssistantPanelContent

/** A fixed conversation, so screenshots of the assistant panel need no provider. */
private val PREVIEW_TURNS = listOf(
    AiTurn(AiRole.USER, "Which folders under /var take the most space?"),
    AiTurn(
        AiRole.ASSISTANT,
        "Sum each folder with **du** and sort the result, biggest last:\n" +
            "```\nsudo du -sh /var/* | sort -h\n```\n" +
            "Add `-x` to stay on one file system.",
    ),
)

/** The desktop assistant panel with [PREVIEW_TURNS]; its buttons do nothing. */
@Composable
internal fun AssistantPreview() {
    // Nothing is streaming and no error is set, with ready true and busy false, so only the two
    // finished turns show; runnable is true even though run, copy and edit all do nothing.
    AssistantPanelContent(
        turns = PREVIEW_TURNS,
        streaming = null,
        error = null,
        ready = true,
        busy = false,
        placeholder = "",
        onAsk = {},
        onClear = {},
        actions = AssistantCommandActions(run = {}, copy = { _, _ -> }, edit = {}, runnable = true),
    )
}
