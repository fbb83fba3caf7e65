package de.beltevia.media.ui

import de.beltevia.media.api.AdminUser

/** Maps a row index to the content type of its user. */
class AdminUsersItemContentType(
    private val contentType: (AdminUser) -> Any?,
    private val items: List<AdminUser>,
) : (Int) -> Any? {
    /**
     * Index must lie within items; a null from contentType is returned as is.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
