package de.beltevia.media.ui

import de.beltevia.media.api.AdminLibrary

// Maps a list index to the content type of the item at that position.
class AdminLibrariesItemContentType(
    private val contentType: (AdminLibrary?) -> Any?,
    private val items: List<AdminLibrary?>
) : (Int) -> Any? {
    /**
     * An index outside items throws; the looked-up item may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
