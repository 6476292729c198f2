package app.garrinor.ui.sftp

/** Units for a formatted file size. */
enum class SizeUnit {
    /**
     * Listed from smallest to largest unit.
     */
    Bytes, KB, MB, GB, TB, PB;
}
