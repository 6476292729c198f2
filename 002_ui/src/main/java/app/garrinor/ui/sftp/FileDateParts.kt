/*
 * Date parts for a file: Recent keeps a time, while Old keeps a year instead.
 */
package app.garrinor.ui.sftp

sealed interface FileDateParts {
    data class Recent(val month: Int, val day: Int, val time: String) : FileDateParts
    data class Old(val month: Int, val day: Int, val year: Int) : FileDateParts
}
