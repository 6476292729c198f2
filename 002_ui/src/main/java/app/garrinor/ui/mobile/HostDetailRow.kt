package app.garrinor.ui.mobile

import androidx.compose.runtime.Immutable

/** One labeled row on a host's detail screen (label · value). */
@Immutable
data class HostDetailRow(val label: String, val value: String, val mono: Boolean)
