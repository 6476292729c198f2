package app.garrinor.ui.vault

/**
 * Problems found in a master password. Blank is reported apart from TooShort.
 */
enum class MasterPasswordIssue { TooShort, Blank }

/** What keeps [password] from being a master password, or null when nothing does. */
fun masterPasswordIssue(password: CharSequence): MasterPasswordIssue? = when {
    password.isBlank() -> MasterPasswordIssue.Blank
    password.length < MIN_MASTER_PASSWORD_LENGTH -> MasterPasswordIssue.TooShort
    else -> null
}
