/*
 * Declares thirteen font resources and a collector that puts each one into a caller-supplied map
 * under its bare name. Each font is a lazily created FontResource whose id is font: followed by
 * the name, and whose single item points to a matching .ttf file under the shared prefix. The
 * collector reads every font property, so one call creates all thirteen resource objects.
 */
package app.garrinor.ui.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The map is filled in place and nothing is returned; a key already in the map is overwritten by
 * the font put here.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // For example, the key hack_bold maps to the resource whose id is font:hack_bold; the keys drop
  // the font: prefix.
  map.put("hack_bold", Res.font.hack_bold)
  map.put("hack_regular", Res.font.hack_regular)
  map.put("ibmplexsans_bold", Res.font.ibmplexsans_bold)
  map.put("ibmplexsans_medium", Res.font.ibmplexsans_medium)
  map.put("ibmplexsans_regular", Res.font.ibmplexsans_regular)
  map.put("ibmplexsans_semibold", Res.font.ibmplexsans_semibold)
  map.put("ibmplexsanssc_regular", Res.font.ibmplexsanssc_regular)
  map.put("ibmplexsanssc_semibold", Res.font.ibmplexsanssc_semibold)
  map.put("jetbrainsmono_bold", Res.font.jetbrainsmono_bold)
  map.put("jetbrainsmono_regular", Res.font.jetbrainsmono_regular)
  map.put("maplemono_bold", Res.font.maplemono_bold)
  map.put("maplemono_regular", Res.font.maplemono_regular)
  // All thirteen keys differ, so no entry in this collector replaces another from the same call.
  map.put("material_symbols_outlined", Res.font.material_symbols_outlined)
}

/**
 * This constant is private, so the file keeps its own copy. Its text is the same prefix Res puts
 * before paths given to readBytes and getUri, so the item paths here and the paths callers pass to
 * Res resolve to the same location.
 */
private const val MD: String = "composeResources/app.garrinor.ui.generated.resources/"

/**
 * The resource is created on first read and reused afterwards, so repeated reads return the same
 * FontResource object.
 */
@OptIn(InternalResourceApi::class)
public val Res.font.hack_bold: FontResource by lazy {
      // Example: the item path expands to
      // composeResources/app.garrinor.ui.generated.resources/font/hack_bold.ttf, with an empty
      // qualifier set.
      FontResource("font:hack_bold", setOf(
        ResourceItem(setOf(), "${MD}font/hack_bold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.hack_regular: FontResource by lazy {
      FontResource("font:hack_regular", setOf(
        ResourceItem(setOf(), "${MD}font/hack_regular.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsans_bold: FontResource by lazy {
      FontResource("font:ibmplexsans_bold", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsans_bold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsans_medium: FontResource by lazy {
      FontResource("font:ibmplexsans_medium", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsans_medium.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsans_regular: FontResource by lazy {
      FontResource("font:ibmplexsans_regular", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsans_regular.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsans_semibold: FontResource by lazy {
      FontResource("font:ibmplexsans_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsans_semibold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsanssc_regular: FontResource by lazy {
      FontResource("font:ibmplexsanssc_regular", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsanssc_regular.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.ibmplexsanssc_semibold: FontResource by lazy {
      FontResource("font:ibmplexsanssc_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/ibmplexsanssc_semibold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.jetbrainsmono_bold: FontResource by lazy {
      FontResource("font:jetbrainsmono_bold", setOf(
        ResourceItem(setOf(), "${MD}font/jetbrainsmono_bold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.jetbrainsmono_regular: FontResource by lazy {
      FontResource("font:jetbrainsmono_regular", setOf(
        ResourceItem(setOf(), "${MD}font/jetbrainsmono_regular.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.maplemono_bold: FontResource by lazy {
      FontResource("font:maplemono_bold", setOf(
        ResourceItem(setOf(), "${MD}font/maplemono_bold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
public val Res.font.maplemono_regular: FontResource by lazy {
      FontResource("font:maplemono_regular", setOf(
        ResourceItem(setOf(), "${MD}font/maplemono_regular.ttf", -1, -1),
      ))
    }

/**
 * The collector registers this font last, and its key, id and file name follow the same pattern as
 * the other fonts.
 */
@OptIn(InternalResourceApi::class)
public val Res.font.material_symbols_outlined: FontResource by lazy {
      FontResource("font:material_symbols_outlined", setOf(
        ResourceItem(setOf(), "${MD}font/material_symbols_outlined.ttf", -1, -1),
      ))
    }
