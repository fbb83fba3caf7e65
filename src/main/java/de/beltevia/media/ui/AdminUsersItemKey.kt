package de.beltevia.media.ui

import de.beltevia.media.api.AdminUser

/** Maps a row index to the key of its user. */
class AdminUsersItemKey(
    private val key: (AdminUser) -> Any,
    private val items: List<AdminUser>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
