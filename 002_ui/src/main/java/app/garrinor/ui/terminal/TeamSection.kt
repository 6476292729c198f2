package app.garrinor.ui.terminal

import app.garrinor.shared.host.Host
import app.garrinor.shared.team.TeamScopeRef

/** A team/scope section of the host list. [collapseKey] is built from the team id and scope id
 *  (an absent scope counts as empty), NUL-separated so it cannot clash with other keys. */
internal class TeamSection(ref: TeamScopeRef, val label: String, val hosts: List<Host>) {
  /**
   * A null scopeId and an empty one yield the same key.
   */
  val collapseKey: String = "\u0000team\u0000" + ref.teamId + "\u0000" + (ref.scopeId ?: "")
}
