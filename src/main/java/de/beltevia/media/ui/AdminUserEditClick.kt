/*
 * Click handler that stores its user in the shared edit state when invoked.
 */
package de.beltevia.media.ui

import androidx.compose.runtime.MutableState
import de.beltevia.media.api.AdminUser

private class AdminUserEditClick(
    private val user: AdminUser,
    private val edit: MutableState<AdminUser?>,
) : () -> Unit {
    override fun invoke() {
        edit.value = user
    }
}
