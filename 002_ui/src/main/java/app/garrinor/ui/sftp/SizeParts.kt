package app.garrinor.ui.sftp

/** A formatted size, split into unit, whole part and tenths. */
data class SizeParts(
    val unit: SizeUnit,
    val whole: Int,
    /** First decimal digit of the size. */
    val tenths: Int = 0,
)
