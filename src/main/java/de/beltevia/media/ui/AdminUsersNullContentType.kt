package de.beltevia.media.ui

import de.beltevia.media.api.AdminUser

/** Default content type for user rows: none. */
object AdminUsersNullContentType : (AdminUser) -> Nothing? {
    /**
     * Always null, whatever user is passed in.
     */
    override fun invoke(item: AdminUser): Nothing? = null
}
