/*
 * Turns a per-user-list content-type function into an index lookup: it applies the function to the
 * user list at that position in items.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.UserList

internal class UserListContentTypeAt(
    private val items: List<UserList>,
    private val contentType: (userlist: UserList) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
