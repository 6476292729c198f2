/*
 * Screens pushed over the mobile tabs; Terminal and Vnc count under the Sessions tab.
 */
package app.garrinor.ui.app

/**
 * Маршруты мобильного UI.
 */
enum class MobileRoute {
    Terminal,
    Vnc,
    Files,
    HostDetail,
    Vault,
    Snippets,
    Runbooks,
    Ports,
    Known,
    Team,
    Appearance,
    Sync,
    Ai,
    Security,
    Trash,
    About,
    KeepAlive,
}
