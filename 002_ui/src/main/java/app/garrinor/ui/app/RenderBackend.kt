package app.garrinor.ui.app

/**
 * Рендер-бэкенд. [id] — строковая форма; [fromId] для неизвестного id
 * возвращает [DEFAULT].
 */
enum class RenderBackend(val id: String) {
    AUTO("auto"),

    HARDWARE("hardware"),

    SOFTWARE("software");

    companion object {
        val DEFAULT: RenderBackend = AUTO
        /**
         * Matching is exact and case-sensitive, and any unrecognised id parses as AUTO.
         */
        fun fromId(id: String): RenderBackend = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
