/*
 * Marks which of the two panes, Local or Remote, is active.
 */
package app.garrinor.ui.sftp

internal enum class ActivePane { Local, Remote }
