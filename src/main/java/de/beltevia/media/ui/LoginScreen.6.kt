package de.beltevia.media.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Small helpers for the resend-code label, the code and password field callbacks, and the
// code field's keyboard-done and digit-filtering handling.
@Composable
private fun ResendCodeLabel(method: MutableState<String>, textButtonScope: RowScope) {
    // Any method other than "email" gets the email-switch label.
    val verb = if (readMethod(method) == "email") "Neuen Code schicken" else "Code per E-Mail schicken"
    Text(verb)
}

private fun onCodeChanged(codeState: MutableState<String>, value: String) {
    updateCode(codeState, value)
}

private fun onNewPasswordChanged(newPasswordState: MutableState<String>, value: String) {
    updateNewPassword(newPasswordState, value)
}

private fun codeDoneAction(value: String, onDone: () -> Unit, keyboardScope: KeyboardActionScope) {
    // Done is ignored until exactly six characters are entered.
    if (value.length == 6) onDone()
}

private fun filterCodeInput(onChange: (String) -> Unit, v: String) {
    // Non-digits are dropped before truncating, so "12a34567" becomes "123456" and the field never
    // holds more than six digits.
    onChange(v.filter { it.isDigit() }.take(6))
}
