/*
 * Renders the mobile About page as a full-screen stack: a back-navigating header above a
 * scrollable, horizontally centred content column. The update service is read once from a
 * composition local, and whether it is null decides if the check-for-updates row is drawn at all.
 * When present, its settings supply the toggle's checked state and its setter receives the flipped
 * value. Back presses are handed to the screen state's pop.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.shared.update.CURRENT_VERSION
import app.garrinor.ui.app.LocalUpdates
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.design.BrandPlate
import app.garrinor.ui.design.Toggle
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.more_about
import app.garrinor.ui.generated.resources.settings_about_check_updates
import app.garrinor.ui.generated.resources.settings_about_check_updates_desc
import app.garrinor.ui.generated.resources.settings_about_footer
import app.garrinor.ui.generated.resources.settings_about_tagline
import app.garrinor.ui.generated.resources.settings_about_version
import app.garrinor.ui.settings.AboutLinkButtons
import app.garrinor.ui.theme.Garrinor
import app.garrinor.ui.update.UpdateAvailableBlock
import org.jetbrains.compose.resources.stringResource

/**
 * Mobile About — the brand block, version, update notice, tagline and the
 * link buttons ([AboutLinkButtons]). The "Check for updates" toggle appears
 * only when this build has an update service ([LocalUpdates]).
 */
@Composable
fun MobileAboutScreen(state: MobileDesignState) {
    // Null when this build has no update service; the toggle row is then hidden.
    val updates = LocalUpdates.current
    // Paints the theme background across the whole screen; TopStart pins the single child column
    // to the top-left corner.
    Box(
        modifier = Modifier.fillMaxSize().background(Garrinor.colors.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        // The push header spans edge to edge; only the content below it
        // indents to an 18 dp column.
        Column(modifier = Modifier.fillMaxSize()) {
            // Passes a bound reference, so the header calls pop on this particular state instance.
            MobilePushHeader(stringResource(Res.string.more_about), onBack = state::pop)
        // Padding comes after verticalScroll, so the 18 dp side margin is inside the scrolled area
        // and moves with the content; rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 26 dp top gap under the header matches the footer's 26 dp bottom gap, so both
            // ends of the scroll have the same spacing.
            BrandPlate(size = 72.dp, corner = 16.dp, modifier = Modifier.padding(top = 26.dp))
            // The app name is a literal rather than a string resource, so it stays the same in
            // every locale.
            Txt(
                "Garrinor",
                modifier = Modifier.padding(top = 14.dp),
                color = Garrinor.colors.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The build's version fills the resource's placeholder.
            Txt(
                stringResource(Res.string.settings_about_version, CURRENT_VERSION),
                modifier = Modifier.padding(top = 4.dp),
                color = Garrinor.colors.dim,
                fontSize = 12.sp,
            )
            // Called without arguments, so nothing from this screen, including the updates value,
            // is passed to it.
            UpdateAvailableBlock()
            Txt(
                stringResource(Res.string.settings_about_tagline),
                modifier = Modifier.padding(top = 12.dp),
                color = Garrinor.colors.dim,
                fontSize = 12.5.sp,
                lineHeight = 18.sp,
            )
            AboutLinkButtons(modifier = Modifier.padding(top = 18.dp))
            // updates is a local val, so this null check smart-casts it to non-null inside the Row
            // and the toggle can use it without a null assertion.
            if (updates != null) Row(
                modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the labels all the width that remains after the toggle and the
                // 12 dp gap, so a long description wraps instead of pushing the toggle off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Txt(
                        stringResource(Res.string.settings_about_check_updates),
                        color = Garrinor.colors.text,
                        fontSize = 14.5.sp,
                    )
                    Txt(
                        stringResource(Res.string.settings_about_check_updates_desc),
                        modifier = Modifier.padding(top = 3.dp),
                        color = Garrinor.colors.dim,
                        fontSize = 11.5.sp,
                        lineHeight = 16.sp,
                    )
                }
                // checked is read from the stored setting on each recomposition. onChange ignores
                // any value the Toggle supplies and writes the negation of the current setting, so
                // true becomes false.
                Toggle(
                    checked = updates.settings.checkForUpdates,
                    onChange = { updates.setCheckForUpdates(!updates.settings.checkForUpdates) },
                    contentDescription = stringResource(Res.string.settings_about_check_updates),
                )
            }
            // The footer is placed after the optional row, so it is last whether or not the row is
            // shown.
            Txt(
                stringResource(Res.string.settings_about_footer),
                modifier = Modifier.padding(top = 24.dp, bottom = 26.dp),
                color = Garrinor.colors.faint,
                fontSize = 11.sp,
            )
        }
        }
    }
}
