/*
 * Provides the header rows of the team screens as reusable RowScope lambdas, so that headers and
 * bodies are built from the same column sizes. TeamMemberTableParts.headerRow uses the same
 * weights 1.6 and 1.2 and the same ROLE_WIDTH, SEEN_WIDTH and ACTIONS_WIDTH as the rows of
 * TeamMemberTable. The fixed columns take 110 + 130 + 64 = 304 dp, so a 1004 dp row leaves the 700
 * dp of the example below. Changing a weight or width in one place without the other misaligns the
 * grid.
 */
package app.garrinor.ui.teams

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.garrinor.ui.design.PrimaryButton
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.lib_teams_col_last_seen
import app.garrinor.ui.generated.resources.lib_teams_col_member
import app.garrinor.ui.generated.resources.lib_teams_col_role
import app.garrinor.ui.generated.resources.lib_teams_invite
import app.garrinor.ui.generated.resources.lib_teams_scopes
import org.jetbrains.compose.resources.stringResource

/**
 * The member and scopes columns share whatever width the fixed role, seen and actions columns
 * leave. With weights 1.6 and 1.2, member gets 1.6/2.8 = 4/7 of it and scopes 3/7. For example,
 * 700 dp left over gives 400 dp and 300 dp.
 */
internal object TeamMemberTableParts {
  /** Header row of the member grid; the last cell only reserves the actions column. */
  val headerRow: @Composable RowScope.() -> Unit = {
    HeaderCell(
      text = stringResource(Res.string.lib_teams_col_member),
      modifier = Modifier.weight(1.6f),
    )
    HeaderCell(
      text = stringResource(Res.string.lib_teams_col_role),
      modifier = Modifier.width(ROLE_WIDTH),
    )
    HeaderCell(
      text = stringResource(Res.string.lib_teams_scopes),
      modifier = Modifier.weight(1.2f),
    )
    HeaderCell(
      text = stringResource(Res.string.lib_teams_col_last_seen),
      modifier = Modifier.width(SEEN_WIDTH),
    )
    Box(modifier = Modifier.width(ACTIONS_WIDTH))
  }
}

/**
 * Uses the same invite label and person_add icon as the live invite button in TeamsView, so that
 * the mock header matches it.
 */
internal object TeamsMockParts {
  /** Invite action of the mock section header; clicking it does nothing. */
  val inviteAction: @Composable RowScope.() -> Unit = {
    PrimaryButton(
      label = stringResource(Res.string.lib_teams_invite),
      onClick = {},
      icon = "person_add",
    )
  }
}
