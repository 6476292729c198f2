package app.garrinor.ui.tunnel

// Which secondary panel is open; `None` means no panel is shown.
enum class TunnelPanel { None, Editor, Services, Autostart }
