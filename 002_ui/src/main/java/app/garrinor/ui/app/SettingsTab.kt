/*
 * Settings sections, one enum constant each, carrying no data of their own.
 */
package app.garrinor.ui.app

enum class SettingsTab { AI, Sync, Security, Appearance, Terminal, Keyboard, Trash, About }
