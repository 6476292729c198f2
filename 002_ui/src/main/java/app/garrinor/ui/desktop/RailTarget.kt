package app.garrinor.ui.desktop

import app.garrinor.ui.app.DesktopView
import app.garrinor.ui.host.HostSection

/** What a rail entry switches to: a [HostSection] or a [DesktopView]. */
sealed interface RailTarget {
    /**
     * Wrapping lets one rail list mix host sections and desktop views.
     */
    data class Section(val section: HostSection) : RailTarget

    data class View(val view: DesktopView) : RailTarget
}
