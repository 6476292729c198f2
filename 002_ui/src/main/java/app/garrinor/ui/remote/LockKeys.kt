package app.garrinor.ui.remote

/** The three lock states: Scroll Lock, Num Lock and Caps Lock. */
data class LockKeys(val scroll: Boolean, val num: Boolean, val caps: Boolean)
