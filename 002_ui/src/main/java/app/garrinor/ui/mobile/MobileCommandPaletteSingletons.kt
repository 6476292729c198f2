/*
 * Holds three composable item bodies for the command palette's lazy list as vals on an object, so
 * the list reuses the same lambda instance on every read instead of building a new one. Each body
 * reads its text from generated string resources and its color from the Garrinor theme while
 * composing, so locale or theme changes appear on the next composition.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.term_palette_empty
import app.garrinor.ui.generated.resources.term_palette_hint
import app.garrinor.ui.generated.resources.term_palette_title
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * Stateless item content for the command palette's lazy list:
 * title, empty-state text and the hint line.
 */
internal object MobileCommandPaletteSingletons {
    /**
     * The title is the only item with bold weight and the largest size, 18 sp.
     */
    val TitleLambda: @Composable LazyItemScope.() -> Unit = {
        Txt(
            stringResource(Res.string.term_palette_title),
            color = Garrinor.colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The empty-state line uses the faint color at 13 sp; when it is shown is left to the caller.
     */
    val EmptyLambda: @Composable LazyItemScope.() -> Unit = {
        Txt(
            stringResource(Res.string.term_palette_empty),
            color = Garrinor.colors.faint,
            fontSize = 13.sp
        )
    }

    /**
     * The hint emits its text and then a 4 dp Spacer, so removing the Spacer closes the gap before
     * the next item.
     */
    val HintLambda: @Composable LazyItemScope.() -> Unit = {
        Txt(
            stringResource(Res.string.term_palette_hint),
            color = Garrinor.colors.faint,
            fontSize = 11.sp
        )
        Spacer(Modifier.height(4.dp))
    }
}
