package app.garrinor.ui.app

/**
 * Нижние вкладки телефона; [icon] — имя иконки вкладки.
 */
enum class MobileTab(val icon: String) {
    /**
     * Hosts is the root tab, where back with no route does nothing.
     */
    Hosts("dns"),
    Desktops("desktop_windows"),
    Sessions("terminal"),
    More("more_horiz")
}
