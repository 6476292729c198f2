/*
 * Fills vault placeholders in a command through a caller's lookup, reads a password from an
 * unlocked vault by entry label, and masks known secret values in a line for display.
 */
package app.garrinor.ui.snippet

import app.garrinor.shared.vault.Credential
import app.garrinor.shared.vault.CredentialSecret
import app.garrinor.shared.vault.Vault
import app.garrinor.shared.vault.listAs

/** `${{vault:NAME}}` in a command: the password of the vault entry named NAME, put in when it runs. */
private val VAULT_PLACEHOLDER = Regex("""\$\{\{vault:([^}]*)}}""")

/** What masked secrets show as. */
private const val MASK = "••••"

/**
 * A command with its vault placeholders filled in. [secrets] are the values put in; [missing] are
 * the names no entry answered, left in [text] as they were written.
 */
internal data class FilledCommand(val text: String, val secrets: List<String>, val missing: List<String>)

/** Fills each `${{vault:NAME}}` in [command] with [lookup]'s value for NAME, when it has one. */
internal fun fillVaultPlaceholders(command: String, lookup: (String) -> String?): FilledCommand {
    /**
     * Linked sets drop repeats while keeping first-seen order, so a placeholder used twice is
     * reported once in each list.
     */
    val secrets = LinkedHashSet<String>()
    val missing = LinkedHashSet<String>()
    val text = VAULT_PLACEHOLDER.replace(command) { match ->
        val name = match.groupValues[1].trim()
        val value = lookup(name)
        // A null lookup marks the name missing and leaves the placeholder as written. An empty
        // value replaces the placeholder with nothing and is not recorded as a secret. For "a
        // ${{vault: db }}" the name looked up is "db", because the capture is trimmed.
        if (value == null) missing += name else if (value.isNotEmpty()) secrets += value
        value ?: match.value
    }
    return FilledCommand(text, secrets.toList(), missing.toList())
}

/**
 * The password of the vault credential labelled [name], or null when there is none, it holds a
 * key rather than a password, or the vault is locked.
 */
fun vaultSecret(vault: Vault, name: String): String? {
    // The lock check and the listing run together under the vault's monitor. Labels are trimmed
    // before being compared exactly with name, and the first match wins.
    val entry = synchronized(vault) {
        if (vault.isUnlocked()) vault.listAs<Credential>(Credential.KIND).firstOrNull { it.label.trim() == name } else null
    }
    // A credential whose secret is not a Password gives null, the same as no match.
    return (entry?.secret as? CredentialSecret.Password)?.password
}

/** [line] with every one of [secrets] in it shown as dots, for showing a command that carries them. */
fun maskSecrets(line: String, secrets: List<String>): String =
    secrets.filter { it.isNotEmpty() }.sortedByDescending { it.length }.fold(line) { text, secret -> text.replace(secret, MASK) }
