package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import app.garrinor.ui.nav.PlatformBackHandler
import app.garrinor.ui.theme.Garrinor

/** The mobile menu container: a scrim + bottom-anchored, full-width panel with a rounded top.
 * [content] is the panel's column content; the container owns the scrim, the panel surface,
 * and dismissal. [panelModifier] is applied after the panel's own modifiers so a caller can
 * adjust its sizing without re-copying the chrome. Tapping the scrim dismisses; the panel
 * consumes taps so only the scrim dismisses. */
@Composable
fun MobileBottomSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    panelModifier: Modifier = Modifier,
    /** Null (the default) = the panel grows with its content. Non-null = the panel's height is
     * capped at this fraction of the available height. */
    maxHeightFraction: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Back dismisses the menu.
    PlatformBackHandler(onBack = onDismiss)
    // Remembered so the scrim keeps one source across recompositions. Paired with a null
    // indication, so a tap shows no ripple.
    val scrimSource = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Garrinor.colors.scrim)
            .clickable(interactionSource = scrimSource, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // One drag state is created here and shared by the panel modifier and the handle, so both
        // act on the same sheet position.
        val drag = rememberSheetDrag(onDismiss)
        // The cap uses the box's maxHeight, which is why the container is a BoxWithConstraints.
        // For example, 800dp available with a fraction of 0.6 caps the panel at 480dp. With a null
        // fraction, only the full width is applied.
        val boundedSheet = Modifier.fillMaxWidth().let { base ->
            if (maxHeightFraction != null) base.heightIn(max = maxHeight * maxHeightFraction) else base
        }
        val sheet = boundedSheet
            .then(drag.sheet)
            // Clip after the drag modifier so the rounded corners follow the panel's position.
            .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
            .background(Garrinor.colors.surface2)
        // Tapping the panel itself does nothing (only the scrim dismisses). The handle sits above
        // the caller's content so every menu shares one idiom.
        val panelSource = remember { MutableInteractionSource() }
        Column(
            modifier = sheet
                .clickable(interactionSource = panelSource, indication = null, onClick = {})
                .then(panelModifier)
                .testTag("nav.sheetPanel"),
        ) {
            // This receives the same drag instance as the panel.
            SheetHandle(drag)
            content()
        }
    }
}
