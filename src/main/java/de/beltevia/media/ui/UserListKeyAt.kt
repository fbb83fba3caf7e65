/*
 * Maps an index to a key by applying key to the user list at that position; an out-of-range index
 * throws.
 */
package de.beltevia.media.ui

import de.beltevia.media.api.UserList

internal class UserListKeyAt(
    private val items: List<UserList>,
    private val key: (userlist: UserList) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
