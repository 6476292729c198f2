package app.garrinor.ui.app

/** Presence-индикатор вкладки сессии. */
enum class SessionDot { On, Warn, Off }
