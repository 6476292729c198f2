package app.garrinor.ui.share

/** A share failure, mapped to friendly copy by [shareFailureResource]. */
enum class ShareFailure { NotConnected, NoTeamKey, Network, Rejected, ServerError }
