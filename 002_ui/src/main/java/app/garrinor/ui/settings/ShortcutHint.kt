package app.garrinor.ui.settings

/** Label of the global release-keyboard chord (⌃⌥⇧K on Apple platforms, Ctrl+Alt+Shift+K elsewhere). */
fun releaseKeyboardChord(): String = if (isApplePlatform()) "⌃⌥⇧K" else "Ctrl+Alt+Shift+K"
