package de.beltevia.media.ui

import de.beltevia.media.api.AdminLibrary

// Maps a list index to the key of the item at that position.
class AdminLibrariesItemKey(
    private val key: (AdminLibrary?) -> Any,
    private val items: List<AdminLibrary?>
) : (Int) -> Any {
    /**
     * An index outside items throws; the looked-up item may be null.
     */
    override fun invoke(index: Int) = key(items[index])
}
