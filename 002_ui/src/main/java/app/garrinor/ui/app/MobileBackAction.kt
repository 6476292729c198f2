package app.garrinor.ui.app

/**
 * Жест «назад» на мобилке. `null` — нечего делать (push-маршрута нет и
 * мы на вкладке Хосты).
 */
enum class MobileBackAction { PopRoute, GoHome }
