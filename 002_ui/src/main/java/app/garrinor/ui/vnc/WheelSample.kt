package app.garrinor.ui.vnc

import androidx.compose.ui.input.pointer.PointerEventType

/** One scroll sample: the pointer event type and its deltas. */
class WheelSample(val type: PointerEventType, val deltaX: Float, val deltaY: Float)
