package de.beltevia.media.player

/**
 * Gives null for every item; the Nothing? return type allows no other value.
 */
internal object SheetOptionNullContentType : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
