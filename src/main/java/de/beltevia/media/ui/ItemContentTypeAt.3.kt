package de.beltevia.media.ui

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items; null results pass through.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
