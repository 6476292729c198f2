package app.garrinor.ui.app

/**
 * How a click on a host row initiates a connection.
 *
 * Single-click is the default; double-click is an opt-in.
 *
 * [id] is the short string form; [fromId] falls back to [DEFAULT] for an
 * unknown id.
 */
enum class HostClickConnectMode(val id: String) {
    SingleClick("single"),
    DoubleClick("double");

    companion object {
        val DEFAULT: HostClickConnectMode = SingleClick

        /**
         * Matching is exact and case-sensitive, so "Single" or any unknown id yields SingleClick
         * without an error.
         */
        fun fromId(id: String): HostClickConnectMode =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
