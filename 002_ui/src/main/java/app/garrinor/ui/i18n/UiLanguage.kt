package app.garrinor.ui.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/** The OS locale, taken before the app changes the JVM default. */
private val systemLocaleTag: String = Locale.getDefault().toLanguageTag()

/**
 * The language the UI speaks: [SYSTEM] follows the OS locale, the others pin one. [tag] is the
 * BCP 47 language tag, null for [SYSTEM].
 */
enum class UiLanguage(val tag: String?) {
    SYSTEM(null),
    ENGLISH("en"),
    CHINESE_SIMPLIFIED("zh-CN"),
}

/**
 * The BCP 47 tag of the language the UI speaks; the OS locale outside [ProvideAppLocale]. Static:
 * a new language recomposes the whole subtree, so every string resource is looked up again.
 */
val LocalAppLocale: ProvidableCompositionLocal<String> = staticCompositionLocalOf { systemLocaleTag }

/**
 * Makes [language] the locale of [content]: the JVM default, which the string resources (and
 * `getString` outside composition) follow, and [LocalAppLocale].
 */
@Composable
fun ProvideAppLocale(language: UiLanguage, content: @Composable () -> Unit) {
    val tag = language.tag ?: systemLocaleTag
    // Set before the content composes, where the resources read it.
    remember(tag) { Locale.setDefault(Locale.forLanguageTag(tag)) }
    CompositionLocalProvider(LocalAppLocale provides tag, content = content)
}

/** The English name of the language of [tag] ("English", "Chinese", …), for telling the AI which to answer in. */
fun aiResponseLanguageName(tag: String): String =
    Locale.forLanguageTag(tag).getDisplayLanguage(Locale.ENGLISH).ifBlank { "English" }
