/*
 * Callback that, when invoked, pushes the user-list screen for the captured list's id onto
 * navigation.
 */
package de.beltevia.media.ui

import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.UserList

internal class OpenUserListAction(private val app: AppState, private val userList: UserList) : () -> Unit {
    override fun invoke() {
        app.nav.push(Screen.UserList(userList.id))
    }
}
