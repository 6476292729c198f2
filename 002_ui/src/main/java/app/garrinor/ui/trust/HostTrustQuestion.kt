package app.garrinor.ui.trust

import app.garrinor.shared.trust.HostTrustRequest

/** A pending host-trust question, identified so the dialog it backs can be matched
 *  to the prompt it answers. */
data class HostTrustQuestion(
    val id: Long,
    val request: HostTrustRequest,
)
