/*
 * Res is the root object for resource access. readBytes and getUri add the composeResources prefix
 * to a relative path and pass it to the library. The nested objects serve as receivers for the
 * per-kind properties.
 */
package jalvalix.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
object Res {
  /**
   * For example, "drawable/splash_logo.png" reads the same file that the splash_logo drawable
   * points to.
   */
  suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/jalvalix.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/jalvalix.composeapp.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
