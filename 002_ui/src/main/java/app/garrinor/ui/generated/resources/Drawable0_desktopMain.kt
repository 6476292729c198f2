/*
 * Registers the one desktop drawable under the key garrinor_icon. It defines that drawable lazily
 * as a DrawableResource whose single item is a PNG path under the shared resource prefix.
 */
package app.garrinor.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/app.garrinor.ui.generated.resources/"

@InternalResourceApi
internal fun _collectDesktopMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, while the resource id below carries a drawable: prefix.
  map.put("garrinor_icon", Res.drawable.garrinor_icon)
}

@OptIn(InternalResourceApi::class)
public val Res.drawable.garrinor_icon: DrawableResource by lazy {
      DrawableResource("drawable:garrinor_icon", setOf(
        ResourceItem(setOf(), "${MD}drawable/garrinor_icon.png", -1, -1),
      ))
    }
