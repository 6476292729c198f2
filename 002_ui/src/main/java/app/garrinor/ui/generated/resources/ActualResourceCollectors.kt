/*
 * Builds name-keyed maps of the module's drawable, string, string-array, plural and font resources
 * for lookup by name. Each map is created on first access by a lazy delegate that hands an empty
 * mutable map to one or more collector functions, which insert entries into it. The public
 * extension properties on Res only forward to these private lazies, so no collection runs until a
 * caller reads one of them.
 */
package app.garrinor.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesLazy: Map<String, DrawableResource> by lazy {
    // The collectors fill this mutable map in place, and it is then handed out through the
    // read-only Map type the property declares.
    val map = mutableMapOf<String, DrawableResource>()
    _collectDesktopMainDrawable0Resources(map)
    map
}

@OptIn(InternalResourceApi::class)
private val allStringResourcesLazy: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    // Twenty string collectors run in this fixed order; the order only matters if two of them put
    // the same key, because the later put replaces the earlier value.
    _collectCommonMainString18Resources(map)
    _collectCommonMainString19Resources(map)
    _collectCommonMainString3Resources(map)
    _collectCommonMainString13Resources(map)
    _collectCommonMainString4Resources(map)
    _collectCommonMainString8Resources(map)
    _collectCommonMainString2Resources(map)
    _collectCommonMainString10Resources(map)
    _collectCommonMainString17Resources(map)
    _collectCommonMainString9Resources(map)
    _collectCommonMainString6Resources(map)
    _collectCommonMainString15Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString12Resources(map)
    _collectCommonMainString5Resources(map)
    _collectCommonMainString7Resources(map)
    _collectCommonMainString14Resources(map)
    _collectCommonMainString0Resources(map)
    _collectCommonMainString11Resources(map)
    _collectCommonMainString16Resources(map)
    map
}

@OptIn(InternalResourceApi::class)
private val allStringArrayResourcesLazy: Map<String, StringArrayResource> by lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    _collectCommonMainArray0Resources(map)
    map
}

@OptIn(InternalResourceApi::class)
private val allPluralStringResourcesLazy: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    _collectCommonMainPlurals0Resources(map)
    map
}

@OptIn(InternalResourceApi::class)
private val allFontResourcesLazy: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}

/**
 * Every read returns the single map its lazy built, and the default synchronized lazy builds it
 * once even if several threads read it first at the same time.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesLazy

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesLazy

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesLazy

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesLazy

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesLazy
