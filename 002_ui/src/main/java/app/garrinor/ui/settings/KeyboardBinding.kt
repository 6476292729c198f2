/*
 * Holds a label, a binding string and a live flag as an immutable value compared field by field.
 */
package app.garrinor.ui.settings

internal data class KeyboardBinding(
  val label: String,
  val binding: String,
  val live: Boolean,
)
