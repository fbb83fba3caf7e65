package de.beltevia.media.ui

private class ItemKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    /**
     * i must be a valid index into items, otherwise get throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
