package app.garrinor.ui.vault

/**
 * Declared weakest to strongest, so ordinal order follows strength.
 */
enum class PasswordStrength { Weak, Fair, Good, Strong }

/**
 * A rough strength of [password]: one point per kind of character it uses (lower case, upper
 * case, digits, others) and up to three for length (8, 12 and 16 characters).
 */
fun passwordStrength(password: CharSequence): PasswordStrength {
    val kinds = listOf<(Char) -> Boolean>(Char::isLowerCase, Char::isUpperCase, Char::isDigit, { c: Char -> !c.isLetterOrDigit() })
        .count { kind -> password.any(kind) }
    val score = kinds + listOf(8, 12, 16).count { password.length >= it }
    return when {
        score >= 6 -> PasswordStrength.Strong
        score >= 4 -> PasswordStrength.Good
        score >= 3 -> PasswordStrength.Fair
        else -> PasswordStrength.Weak
    }
}
