package de.beltevia.media.ui

/** Standard-Schlüssel der Liste: liefert für jeden Eintrag keinen Schlüssel. */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every entry gets the same null key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
