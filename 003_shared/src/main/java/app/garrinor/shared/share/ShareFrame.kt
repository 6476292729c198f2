/*
 * Defines the messages of a live share and their byte form: one tag byte, then a body whose layout
 * depends on the tag. encode builds that form and decode reverses it. decode returns null for an
 * empty array, an unknown tag or a malformed resize body instead of throwing, so a bad relayed
 * message can be skipped.
 */
package app.garrinor.shared.share

/**
 * One message of a live share, sealed under the team key before it is relayed: a tag byte, then
 * the body. The host sends output, geometry, control answers and its goodbye; viewers send input
 * and control requests.
 */
sealed interface ShareFrame {
    /**
     * Raw terminal bytes from the host, carried unchanged after the tag.
     */
    class Output(val bytes: ByteArray) : ShareFrame

    /**
     * The host's terminal size, sent as text.
     */
    data class Resize(val cols: Int, val rows: Int) : ShareFrame

    /**
     * Keystrokes from a viewer that holds control.
     */
    class Input(val bytes: ByteArray) : ShareFrame

    /**
     * A viewer asks to type; the frame carries no body.
     */
    data object ControlRequest : ShareFrame

    /** The host's answer: [account] may type, or may not (any more). */
    data class Control(val account: String, val granted: Boolean) : ShareFrame

    /** The host ended the share. */
    data object Goodbye : ShareFrame

    /**
     * Resize writes its numbers as text, so 80 columns and 24 rows become the RESIZE tag followed
     * by `80,24`. Grant and deny share one layout, the account in UTF-8, and differ only by tag.
     */
    fun encode(): ByteArray = when (this) {
        is Output -> byteArrayOf(OUTPUT) + bytes
        is Resize -> byteArrayOf(RESIZE) + "$cols,$rows".encodeToByteArray()
        is Input -> byteArrayOf(INPUT) + bytes
        ControlRequest -> byteArrayOf(REQUEST)
        is Control -> byteArrayOf(if (granted) GRANT else DENY) + account.encodeToByteArray()
        Goodbye -> byteArrayOf(GOODBYE)
    }

    companion object {
        /**
         * Encoder and decoder must agree on these tag values.
         */
        private const val OUTPUT: Byte = 0
        private const val RESIZE: Byte = 1
        private const val INPUT: Byte = 2
        private const val REQUEST: Byte = 3
        private const val GRANT: Byte = 4
        private const val DENY: Byte = 5
        private const val GOODBYE: Byte = 6

        /** The frame in [bytes]; null for an unknown or malformed one. */
        fun decode(bytes: ByteArray): ShareFrame? {
            // The body is everything after the tag. For an empty array minOf keeps the range at
            // 0..0, so the copy is empty instead of throwing and firstOrNull then gives null.
            val body = bytes.copyOfRange(minOf(1, bytes.size), bytes.size)
            return when (bytes.firstOrNull()) {
                OUTPUT -> Output(body)
                // Exactly two integers are needed: `80,24` gives Resize(80, 24), while `80`,
                // `80,x` or `1,2,3` give null.
                RESIZE -> body.decodeToString().split(',').mapNotNull { it.toIntOrNull() }
                    .takeIf { it.size == 2 }?.let { Resize(it[0], it[1]) }
                INPUT -> Input(body)
                REQUEST -> ControlRequest
                // The account is the whole body; the tag alone decides grant or deny.
                GRANT, DENY -> Control(body.decodeToString(), bytes[0] == GRANT)
                GOODBYE -> Goodbye
                else -> null
            }
        }
    }
}
