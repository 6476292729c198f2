/*
 * Exposes a ToolbarRequest's raise as a no-argument callback to invoke.
 */
package app.garrinor.ui.terminal

import kotlin.jvm.functions.Function0

private class OverflowActionsRaise4(private val request: ToolbarRequest) : Function0<Unit> {
  override fun invoke() = request.raise()
}
