package app.garrinor.ui.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

/**
 * Every path passed to Res is relative to this prefix; for example, "font/hack_bold.ttf" resolves
 * under composeResources/app.garrinor.ui.generated.resources/.
 */
private const val MD: String = "composeResources/app.garrinor.ui.generated.resources/"

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("${MD}$path")

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String = getResourceUri("${MD}$path")

  /**
   * These objects are empty on purpose. They exist only as receivers for extensions such as
   * Res.font.hack_bold.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
