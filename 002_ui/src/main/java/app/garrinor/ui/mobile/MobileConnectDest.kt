package app.garrinor.ui.mobile

/** Where a connection opens: the terminal or the file browser. */
enum class MobileConnectDest { Terminal, Files }
