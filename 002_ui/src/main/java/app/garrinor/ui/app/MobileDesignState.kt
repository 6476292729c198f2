package app.garrinor.ui.app

/**
 * Whether the bottom tab bar is kept under [route].
 *
 * Only the Terminal route keeps the bar.
 */
fun mobileRouteKeepsTabBar(route: MobileRoute?): Boolean =
    route == MobileRoute.Terminal

/**
 * Таб-бар виден под [route] только если маршрут его держит, модал не открыт
 * ([modalOpen]) и клавиатура не развёрнута ([keyboardVisible]).
 */
fun mobileTabBarUnderRoute(
    route: MobileRoute?,
    modalOpen: Boolean,
    keyboardVisible: Boolean,
): Boolean = mobileRouteKeepsTabBar(route) && !modalOpen && !keyboardVisible

/**
 * Активная вкладка под [route], или `null`, когда таб-бара нет.
 *
 * Без маршрута активна сама [tab]; Terminal и Vnc относятся к Сессиям;
 * для остальных маршрутов вкладки нет.
 */
fun mobileActiveTab(tab: MobileTab, route: MobileRoute?): MobileTab? = when (route) {
    null -> tab
    // Vnc still reports Sessions, though mobileRouteKeepsTabBar is false for it.
    MobileRoute.Terminal, MobileRoute.Vnc -> MobileTab.Sessions
    else -> null
}

/**
 * True when [route] is the terminal or the VNC screen and the device hides
 * the session system bars ([hideSessionSystemBars]).
 */
fun mobileSessionFullBleed(hideSessionSystemBars: Boolean, route: MobileRoute?): Boolean =
    hideSessionSystemBars && (route == MobileRoute.Terminal || route == MobileRoute.Vnc)

/**
 * Семантика жеста «назад».
 *
 * - Есть push-маршрут → `PopRoute`.
 * - Хосты → `null` (вкладка-корень).
 * - Любая другая вкладка → `GoHome`.
 */
fun mobileBackAction(route: MobileRoute?, tab: MobileTab): MobileBackAction? = when {
    // The route check runs first, so a pushed route is popped even while the Hosts tab is active.
    route != null -> MobileBackAction.PopRoute
    // Only Hosts with no route returns null; every other tab goes home first.
    tab != MobileTab.Hosts -> MobileBackAction.GoHome
    else -> null
}
