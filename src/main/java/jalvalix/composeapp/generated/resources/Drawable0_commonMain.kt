/*
 * Declares the splash_logo drawable as a lazily created DrawableResource with a single variant
 * that has an empty qualifier set. The collector function registers it under its bare name.
 */
package jalvalix.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/jalvalix.composeapp.generated.resources/"

@OptIn(InternalResourceApi::class)
private val splash_logoLazy: Lazy<DrawableResource> = lazy {
  DrawableResource(
    "drawable:splash_logo",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/splash_logo.png", -1, -1),
    )
  )
}

public val Res.drawable.splash_logo: DrawableResource
  get() = splash_logoLazy.value

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is "splash_logo", not the "drawable:splash_logo" id. Reading the property here forces
  // splash_logoLazy.
  map.put("splash_logo", Res.drawable.splash_logo)
}
