package de.beltevia.media

/** One stack entry for a screen. */
class NavEntry(val screen: Screen, val id: Long) {
    /** Small key→value store for this entry. */
    val cache: MutableMap<String, Any> = mutableMapOf()
}
