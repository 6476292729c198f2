/*
 * Chooses which CredentialDraft fields toSecret reads and which secret type it builds.
 */
package app.garrinor.ui.identity

enum class CredentialKind { PASSWORD, PRIVATE_KEY, CERTIFICATE, KEY_FILE }
