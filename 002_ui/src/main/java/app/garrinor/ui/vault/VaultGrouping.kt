package app.garrinor.ui.vault

import app.garrinor.shared.vault.Credential
import app.garrinor.ui.design.folderNames

// User folders are namespaced per category kind.
internal fun vaultFolderScope(kind: VaultCategoryKind): String = "vault/${kind.name}"

/** Folder names taken from the credentials' groups — no kind filter is applied. */
internal fun credentialFolders(credentials: List<Credential>): List<String> =
    folderNames(credentials.map { it.group })
