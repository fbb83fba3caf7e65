package de.beltevia.media.ui

/** Default content type for lazy items: none. */
internal object ListVideoNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every element, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
