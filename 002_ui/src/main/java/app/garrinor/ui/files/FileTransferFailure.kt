package app.garrinor.ui.files

/** Why a file transfer failed. */
public enum class FileTransferFailure {
    /**
     * A failure while copying data, apart from the open and delete steps.
     */
    Transfer,
    DeleteSource,
    IllegalName,
    OpenSource,
    OpenTarget,
    SessionClosed,
    TreeTooLarge,
}
