package app.garrinor.ui.vault

/**
 * Declared weakest to strongest, so ordinal order follows strength.
 */
enum class PasswordStrength { Weak, Fair, Good, Strong }
