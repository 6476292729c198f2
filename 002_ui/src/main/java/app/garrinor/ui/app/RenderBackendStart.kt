/*
 * Turns the stored RenderBackend choice into skiko's render API name and sets it as a system
 * property before skiko first reads it.
 */
package app.garrinor.ui.app

/**
 * Hands [backend] to skiko as its `skiko.renderApi` system property. Skiko reads it once, when the
 * first window's layer is made, so this runs at the start of `main`, before any window; a choice
 * made later applies on the next start. A property given on the command line wins, and
 * [RenderBackend.AUTO] leaves skiko to pick.
 */
fun applyRenderBackend(backend: RenderBackend, osName: String = System.getProperty("os.name").orEmpty()) {
    // A property that is already set is left alone.
    if (System.getProperty(SKIKO_RENDER_API) != null) return
    // A null mapping sets nothing at all, rather than an empty value.
    skikoRenderApi(backend, osName)?.let { System.setProperty(SKIKO_RENDER_API, it) }
}

/** The skiko render API [backend] stands for on [osName]; null for skiko's own choice. */
private fun skikoRenderApi(backend: RenderBackend, osName: String): String? = when (backend) {
    RenderBackend.AUTO -> null
    RenderBackend.SOFTWARE -> "SOFTWARE"
    RenderBackend.HARDWARE -> {
        // The match is a substring test on the lower-cased name: "Mac OS X" gives METAL, "Windows
        // 11" gives DIRECT3D, and Linux or an empty name falls through to OPENGL.
        val os = osName.lowercase()
        when {
            "mac" in os -> "METAL"
            "windows" in os -> "DIRECT3D"
            else -> "OPENGL"
        }
    }
}

private const val SKIKO_RENDER_API = "skiko.renderApi"
