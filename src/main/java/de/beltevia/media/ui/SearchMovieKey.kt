package de.beltevia.media.ui

/**
 * Maps an index to the key of items[index]. The index must lie within items.
 */
class SearchMovieKey(private val key: Function1<Any?, Any>, private val items: List<Any?>): Function1<Int, Any> {

    override operator fun invoke(index: Int): Any {
            return key(items[index]) 
    }
}
