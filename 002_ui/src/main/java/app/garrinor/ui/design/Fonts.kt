/*
 * Builds the three font families of the design and the composition local that carries them to
 * every text primitive. The shells call rememberUiFont, rememberMono and rememberMaterialSymbols,
 * put the results into a DesignFonts and provide it through LocalFonts. Txt, Sym and the mono
 * helpers then read its ui, mono and symbols faces. A read of LocalFonts with nothing provided
 * fails at once, so the provider must wrap every design component that draws text.
 */
package app.garrinor.ui.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import app.garrinor.ui.generated.resources.Res
import app.garrinor.ui.generated.resources.ibmplexsans_bold
import app.garrinor.ui.generated.resources.ibmplexsans_medium
import app.garrinor.ui.generated.resources.ibmplexsans_regular
import app.garrinor.ui.generated.resources.ibmplexsans_semibold
import app.garrinor.ui.generated.resources.ibmplexsanssc_regular
import app.garrinor.ui.generated.resources.ibmplexsanssc_semibold
import app.garrinor.ui.generated.resources.jetbrainsmono_bold
import app.garrinor.ui.generated.resources.jetbrainsmono_regular
import app.garrinor.ui.generated.resources.material_symbols_outlined
import app.garrinor.ui.i18n.LocalAppLocale
import org.jetbrains.compose.resources.Font

/**
 * The fonts of the design, provided by the shells. Throws until one provides it, like the palette.
 */
val LocalFonts: ProvidableCompositionLocal<DesignFonts> = staticCompositionLocalOf {
    // Every read without a provider ends here, so the first Txt or Sym composed outside the
    // provider throws.
    error("No DesignFonts provided — provide LocalFonts from rememberUiFont/rememberMono/rememberMaterialSymbols")
}

/**
 * The proportional face: IBM Plex Sans, or its Simplified Chinese cut (regular and semibold only)
 * while the app speaks Chinese.
 */
@Composable
fun rememberUiFont(): FontFamily =
    if (LocalAppLocale.current.startsWith("zh")) {
        // Any locale tag starting with zh, such as "zh" or "zh-CN", picks this cut. Requests for
        // Medium or Bold are matched against its two weights.
        FontFamily(
            Font(Res.font.ibmplexsanssc_regular, FontWeight.Normal),
            Font(Res.font.ibmplexsanssc_semibold, FontWeight.SemiBold),
        )
    } else {
        // The full Latin cut covers four weights, so Medium and Bold text gets real faces here.
        FontFamily(
            Font(Res.font.ibmplexsans_regular, FontWeight.Normal),
            Font(Res.font.ibmplexsans_medium, FontWeight.Medium),
            Font(Res.font.ibmplexsans_semibold, FontWeight.SemiBold),
            Font(Res.font.ibmplexsans_bold, FontWeight.Bold),
        )
    }

/** The monospace face of commands, paths and fingerprints: JetBrains Mono. */
@Composable
fun rememberMono(): FontFamily = FontFamily(
    Font(Res.font.jetbrainsmono_regular, FontWeight.Normal),
    Font(Res.font.jetbrainsmono_bold, FontWeight.Bold),
)

/** The icon face: Material Symbols Outlined, drawn through ligatures by [Sym]. */
@Composable
fun rememberMaterialSymbols(): FontFamily = FontFamily(Font(Res.font.material_symbols_outlined))
