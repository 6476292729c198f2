/*
 * Pairs a rail target with an icon string and a localized label resource.
 */
package app.garrinor.ui.desktop

import org.jetbrains.compose.resources.StringResource

data class RailItem(val target: RailTarget, val icon: String, val label: StringResource)
