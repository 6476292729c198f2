package app.garrinor.ui.vault

/**
 * The vault view's categories. [name] is stored in the category's folder scope, so a constant
 * must not be renamed.
 */
enum class VaultCategoryKind { SshKeys, Passwords, Certificates }
