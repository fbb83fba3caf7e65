package de.beltevia.media.ui

/**
 * Maps an index to the content type of items[index], which may be null.
 */
class SearchMovieContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>): Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? {
            return contentType(items[index]) 
    }
}
