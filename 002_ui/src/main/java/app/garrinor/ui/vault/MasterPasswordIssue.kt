package app.garrinor.ui.vault

/**
 * Problems found in a master password. Blank is reported apart from TooShort.
 */
enum class MasterPasswordIssue { TooShort, Blank }
