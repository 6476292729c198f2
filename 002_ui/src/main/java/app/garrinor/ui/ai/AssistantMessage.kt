/*
 * Shows an assistant reply as selectable prose and fenced code blocks with action chips for each
 * command, and routes clipboard writes through a helper that reports failure. The reply is split
 * once per text by AssistantAnswer.segments. Prose segments are split again into spans and styled,
 * while code segments list their commands with Run, Edit and Copy. A Copy press gives the caller a
 * callback that sets one refused flag, which adds a warning line under the whole reply until the
 * text changes.
 */
package app.garrinor.ui.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.ChipButton
import app.garrinor.ui.design.LocalFonts
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ai_action_copy
import app.garrinor.ui.generated.resources.ai_action_edit
import app.garrinor.ui.generated.resources.ai_action_run
import app.garrinor.ui.generated.resources.ai_copy_refused
import app.garrinor.ui.terminal.SystemClipboard
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource
import java.util.concurrent.CancellationException

/**
 * Writes [text] to the clipboard; a failed write calls [onRefused] instead of
 * being swallowed, while cancellation still propagates.
 */
suspend fun copyOrRefuse(clipboard: SystemClipboard, text: String, onRefused: () -> Unit) {
  try {
    clipboard.write(text)
  } catch (e: CancellationException) {
    // CancellationException is caught first because it is a subclass of IllegalStateException, so
    // the generic handler below would otherwise swallow coroutine cancellation.
    throw e
  } catch (e: Exception) {
    // Any other failure of the write is handed to the caller's callback and not rethrown.
    onRefused()
  }
}

/**
 * An assistant reply: prose with its bold and code runs, and each fenced block's commands with
 * Run and Edit (when [AssistantCommandActions.runnable]) and Copy.
 */
@Composable
fun AssistantMessage(text: String, actions: AssistantCommandActions, modifier: Modifier = Modifier) {
  val colors = Garrinor.colors
  val fonts = LocalFonts.current
  // Parsing reruns only when text changes, and the same key on refused clears the warning when a
  // new reply is shown.
  val segments = remember(text) { AssistantAnswer.segments(text) }
  var refused by remember(text) { mutableStateOf(false) }
  Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
    for (segment in segments) {
      when (segment) {
        is AssistantSegment.Prose -> {
          val styled = remember(segment.text, colors) {
            buildAnnotatedString {
              // For "a **b** `c`" the spans are plain "a ", bold "b", plain " " and code "c"; the
              // code branch is tested before the bold one.
              for (span in AssistantAnswer.spans(segment.text)) {
                when {
                  span.code -> withStyle(SpanStyle(fontFamily = fonts.mono, background = colors.overlaySoft)) { append(span.text) }
                  span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(span.text) }
                  else -> append(span.text)
                }
              }
            }
          }
          SelectionContainer {
            BasicText(styled, style = TextStyle(color = colors.text, fontSize = 12.5.sp, lineHeight = 18.sp, fontFamily = fonts.ui))
          }
        }
        is AssistantSegment.Code -> Column(
          Modifier.fillMaxWidth().background(colors.surfaceDeep, RoundedCornerShape(7.dp)).padding(8.dp),
          verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
          SelectionContainer { Txt(segment.text, color = colors.text, fontSize = 12.sp, fontFamily = fonts.mono) }
          for (command in segment.commands) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
              // When actions are not runnable, each command row offers only Copy.
              if (actions.runnable) {
                ChipButton(stringResource(Res.string.ai_action_run), colors.moss, { actions.run(command) }, icon = "play_arrow")
                ChipButton(stringResource(Res.string.ai_action_edit), colors.dim, { actions.edit(command) }, icon = "edit")
              }
              // The refusal callback sets the flag shared by every Copy chip in this reply,
              // whichever block it sits in.
              ChipButton(stringResource(Res.string.ai_action_copy), colors.cyan, { actions.copy(command) { refused = true } }, icon = "content_copy")
              // With a single command, the block text above already shows it, so only blocks with
              // several commands label each row.
              if (segment.commands.size > 1) {
                Txt(command, Modifier.weight(1f), color = colors.faint, fontSize = 11.sp, fontFamily = fonts.mono, maxLines = 1)
              }
            }
          }
        }
      }
    }
    // The warning appears once, below all segments, and stays until the text key changes.
    if (refused) Txt(stringResource(Res.string.ai_copy_refused), color = colors.sunset, fontSize = 11.5.sp)
  }
}
