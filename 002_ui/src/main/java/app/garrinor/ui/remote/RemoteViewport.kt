package app.garrinor.ui.remote

import androidx.compose.ui.unit.IntSize

/** The area a remote desktop is shown in: [size] in pixels, at display [density] (1.0 = 100 %). */
data class RemoteViewport(val size: IntSize, val density: Float)
