/*
 * Names the three ways held input can arrive: typed, command or paste.
 */
package app.garrinor.ui.terminal

enum class HeldInputSource { Typed, Command, Paste }
