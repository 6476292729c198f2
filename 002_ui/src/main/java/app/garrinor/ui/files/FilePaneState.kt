package app.garrinor.ui.files

import app.garrinor.shared.files.FileBrowserFailure
import app.garrinor.shared.files.FileItem

/** Listing state of one pane. */
public sealed interface FilePaneState {
    /** A load is in flight. */
    public data object Loading : FilePaneState

    /** The entries of the listed directory. */
    public data class Loaded(val entries: List<FileItem>) : FilePaneState
    /**
     * The listing failed; callers set this without committing a new path.
     */
    public data class Error(val failure: FileBrowserFailure) : FilePaneState
}
