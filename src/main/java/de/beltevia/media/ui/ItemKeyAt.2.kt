package de.beltevia.media.ui

internal class ItemKeyAt<T>(private val key: Function1<T, Any?>, private val items: List<T>) : Function1<Int, Any?> {
    /**
     * The index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
