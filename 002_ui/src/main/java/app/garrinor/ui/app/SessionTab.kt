package app.garrinor.ui.app

import androidx.compose.runtime.Stable

/**
 * Вкладка сессии: имя и индикатор состояния.
 */
@Stable
data class SessionTab(
    val name: String,
    val dot: SessionDot,
)
