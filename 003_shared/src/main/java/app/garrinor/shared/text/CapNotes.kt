/*
 * Trims notes longer than MAX_NOTES_LENGTH UTF-16 units. When the last kept unit is a high
 * surrogate, 3,999 are kept so that no half pair remains.
 */
package app.garrinor.shared.text

/** The most characters a connection's notes may hold. */
const val MAX_NOTES_LENGTH = 4_000

/**
 * [text] cut to [MAX_NOTES_LENGTH] characters, never between the two halves of a surrogate pair.
 */
fun capNotes(text: String): String {
    if (text.length <= MAX_NOTES_LENGTH) return text
    val end = if (Character.isHighSurrogate(text[MAX_NOTES_LENGTH - 1])) MAX_NOTES_LENGTH - 1 else MAX_NOTES_LENGTH
    return text.substring(0, end)
}
