package app.garrinor.ui.ai

import app.garrinor.shared.ai.AiRole

/** One rendered turn of the conversation. */
data class AiTurn(
  val role: AiRole,
  val text: String,
  val outputs: Int = 0,
)
