package app.garrinor.ui.mobile

/** The connect-action sub-sheet's choice: re-attach to the profile's running remote session,
 * or always open a fresh one. */
enum class MobileConnectAction { Resume, OpenFresh }
