package app.garrinor.ui.sftp

/** Direction of a file transfer. */
enum class TransferDirection {
    Download,
    Upload,
}
