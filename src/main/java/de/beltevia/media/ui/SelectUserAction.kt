/*
 * When invoked, writes the captured user into editUserState and replaces any earlier selection.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.WishUser

private class SelectUserAction(
    private val user: WishUser,
    private val editUserState: MutableState<WishUser?>,
) : () -> Unit {
    override fun invoke() {
        editUserState.value = user
    }
}
