/*
 * Builds each mobile tab's test tag from its enum constant name.
 */
package app.garrinor.ui.app

/** Test tags of the shells' navigation. */
object UiTags {
    fun mobileTab(tab: MobileTab): String = "nav.tab.${tab.name}"
}
