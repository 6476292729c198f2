package app.garrinor.ui.ai

/** A status hint for the BYOK settings. */
enum class ByokHint(val flash: Boolean) {
  ENDPOINT_CHANGED(flash = false),
  KEY_CHANGED(flash = false),
  MODEL_CHANGED(flash = false),
  MODEL_SELECTED(flash = false),
  REFRESHING(flash = false),
  /**
   * Only REFRESHED and SAVED set flash; every other hint leaves it false.
   */
  REFRESHED(flash = true),
  SAVED(flash = true),
}
