package de.beltevia.media.ui

/** (Any) -> Any? → (Int) -> Any? für LazyVerticalGrid (contentType). */
class ItemContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null content type is passed through.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
