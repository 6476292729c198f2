/*
 * Tells input that was typed apart from input that was pasted.
 */
package app.garrinor.ui.terminal

enum class MirroredInput { Typed, Pasted }
