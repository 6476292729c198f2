/*
 * Renders the mobile shell's bottom tab bar from a MobileDesignState. The bar works out one
 * highlighted tab from the state's tab and route through mobileActiveTab. It then draws one
 * equal-width MobileTabItem per MobileTab entry, in enum order. Tapping an item calls state.select
 * with that tab, and the bar changes the state in no other way. Each item carries a test tag and
 * selected semantics, so tests and accessibility services can find the active one.
 */
package app.garrinor.ui.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.garrinor.ui.app.MobileDesignState
import app.garrinor.ui.app.MobileTab
import app.garrinor.ui.app.UiTags
import app.garrinor.ui.app.mobileActiveTab
import app.garrinor.ui.design.Sym
import app.garrinor.ui.design.Txt
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.nav_tab_desktops
import app.garrinor.ui.generated.resources.nav_tab_hosts
import app.garrinor.ui.generated.resources.nav_tab_more
import app.garrinor.ui.generated.resources.nav_tab_sessions
import app.garrinor.ui.immersive.hiddenSystemBarsPadding
import app.garrinor.ui.theme.Garrinor
import org.jetbrains.compose.resources.stringResource

/**
 * The compact mobile-shell bottom tab bar: a hairline on top of an evenly spaced row of tab items.
 * Tapping the bar body outside the items does nothing.
 */
@Composable
fun MobileTabBar(state: MobileDesignState, modifier: Modifier = Modifier) {
    // The 0.92 alpha lets the content behind the bar show through faintly while keeping the rail
    // colour.
    val barBg = Garrinor.colors.railBg.copy(alpha = 0.92f)
    // The source and the no-op lambda are remembered, so the clickable modifier receives the same
    // instances on every recomposition.
    val barInteractionSource = remember { MutableInteractionSource() }
    val swallowClick: () -> Unit = remember {{}}

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(barBg)
            .clickable(
                interactionSource = barInteractionSource,
                indication = null,
                // Swallow the click so it never falls through to the content underneath, but do nothing.
                onClick = swallowClick,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Garrinor.colors.cyan08),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 9.dp)
                .hiddenSystemBarsPadding(false, true),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The highlight depends on both state.tab and state.route, so it can differ from the
            // last selected tab alone. The item whose entry equals this value is the one drawn as
            // active.
            val active = mobileActiveTab(state.tab, state.route)
            for (tab in MobileTab.entries) {
                // The lambda is keyed on state and tab, so each item keeps a stable onClick until
                // the state object itself is replaced. Tapping Hosts, for example, always calls
                // state.select(MobileTab.Hosts).
                val onClick: () -> Unit = remember(state, tab) { { state.select(tab) } }
                MobileTabItem(
                    tab = tab,
                    active = tab == active,
                    modifier = Modifier.weight(1f),
                    onClick = onClick,
                )
            }
        }
    }
}

@Composable
private fun MobileTabItem(
    tab: MobileTab,
    active: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The icon and the label share this colour: cyanBright when active, faint otherwise.
    val color = if (active) Garrinor.colors.cyanBright else Garrinor.colors.faint
    val interaction = remember { MutableInteractionSource() }
    // The block is remembered per active value, so it is rebuilt only when the selection flips. It
    // exposes the selected flag to accessibility services and UI tests.
    val selectedSemantics: SemanticsPropertyReceiver.() -> Unit = remember(active) {{
        this.selected = active
    }}
    // With indication null there is no ripple, so the only visible feedback is the change in
    // colour and font weight.
    Column(
        modifier = modifier
            .testTag(UiTags.mobileTab(tab))
            .semantics(mergeDescendants = false, properties = selectedSemantics)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Sym(tab.icon, 24.sp, color)
        Txt(
            text =
                when (tab) {
                    MobileTab.Hosts -> stringResource(Res.string.nav_tab_hosts)
                    MobileTab.Desktops -> stringResource(Res.string.nav_tab_desktops)
                    MobileTab.Sessions -> stringResource(Res.string.nav_tab_sessions)
                    MobileTab.More -> stringResource(Res.string.nav_tab_more)
                },
            fontSize = 10.sp,
            color = color,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
