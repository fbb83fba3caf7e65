/*
 * Shared Compose controls that give Material 3 widgets the app's shapes, colors and sizes. Most
 * are thin wrappers that pass the caller's callbacks and modifier straight through, so the state
 * they show stays with the caller. Two keep state of their own: the password field remembers
 * whether its text is shown, and the logo remembers an image address fetched from the branding
 * endpoint for the current server. The QR code is encoded once per text and then painted module by
 * module on a canvas.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.beltevia.media.accent
import de.beltevia.media.textLight
import de.beltevia.media.textMuted

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import jalvalix.composeapp.generated.resources.Res
import jalvalix.composeapp.generated.resources.splash_logo

import org.jetbrains.compose.resources.painterResource

/** Umrandeter Knopf im Stil der App (helle Schrift, dezenter Rand). */
@Composable
fun NOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The border alpha drops from 0.6 to 0.2 of the muted color when disabled. Only the enabled
    // content color is set to white, so disabled content keeps the Material default.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, if (enabled) textMuted.copy(alpha = 0.6f) else textMuted.copy(alpha = 0.2f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
        content = content,
    )
}

/** Hauptknopf (Akzentfarbe) mit Text. */
@Composable
fun NapPrimaryButton(onClick: () -> Unit, text: String, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The 50 dp height comes after the caller's modifier. A size the caller has already fixed
    // therefore takes precedence, because earlier size modifiers constrain later ones.
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.White),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** Zurückhaltender Textknopf. */
@Composable
fun NapGhostButton(onClick: () -> Unit, text: String, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // Only the enabled text color is set to the muted color. The disabled look comes from the
    // Material text button defaults.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = textMuted),
    ) { Text(text) }
}

/** Waagrechte Reihe (Poster, Staffeln, Darsteller …). */
@Composable
fun NRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.spacedBy(10.dp),
    content: LazyListScope.() -> Unit,
) {
    // fillMaxWidth is always added to the caller's modifier, so the row spans its parent and
    // scrolls its items within that width. By default the items are 10 dp apart with no outer
    // padding.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = contentPadding,
        horizontalArrangement = horizontalArrangement,
        content = content,
    )
}

/** Inhalt mit dem seitlichen Rand des Layouts. */
@Composable
fun Padded(content: @Composable () -> Unit) {
    // The horizontal inset comes from the sidePadding of the current layout, so it follows
    // whatever layout is provided above this call. Vertical padding is left untouched.
    Box(Modifier.padding(horizontal = LocalLayout.current.sidePadding)) { content() }
}

/** Passwortfeld mit Auge zum Einblenden. */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboard: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Visibility is held with remember rather than rememberSaveable. It starts hidden each time
    // the field enters composition and is not kept across configuration changes. The text itself
    // is owned by the caller.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = keyboard,
        keyboardActions = keyboardActions,
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its content description name the action a tap will take: while the
                // text is visible they offer hiding, otherwise showing.
                Icon(
                    if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    if (visible) "Passwort verbergen" else "Passwort anzeigen",
                )
            }
        },
    )
}

/** Kontrollkästchen in Akzentfarbe. */
@Composable
fun PlatformCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the checked color is overridden; unchecked and disabled colors keep the Material
    // defaults.
    Checkbox(checked, onCheckedChange, colors = CheckboxDefaults.colors(checkedColor = accent))
}

/**
 * Logo für einen Branding-Platz (z. B. „login_logo“): das vom Admin hochgeladene Bild, sonst
 * das eingebaute Logo über dem Schriftzug.
 */
@Composable
fun BrandLogo(modifier: Modifier = Modifier, slot: String, fontSize: TextUnit = 28.sp) {
    // The base URL is read on every composition and used as a key. Switching servers therefore
    // discards the old image address and fetches the branding again.
    val api = LocalApp.current.api
    val server = api.baseUrl
    // Because the state is keyed by slot and server, it resets to null whenever either one
    // changes. The built-in logo shows until the new answer arrives.
    var url by remember(slot, server) { mutableStateOf<String?>(null) }
    LaunchedEffect(slot, server) {
        // A failed request, a slot missing from the map and a slot mapped to null all end as null,
        // which keeps the built-in logo. For example, a map holding only login_logo shows the
        // uploaded image for that slot and the fallback for every other slot.
        url = runCatching { api.get<Map<String, String?>>("/api/branding")[slot] }.getOrNull()
    }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // url is copied into a local val so the null check can smart-cast it; the delegated var
        // itself cannot be smart-cast.
        val custom = url
        if (custom != null) {
            // The uploaded image fills a 3:1 box capped at 140 dp tall and is fitted inside it
            // without cropping.
            NetImage(custom, Modifier.fillMaxWidth().heightIn(max = 140.dp).aspectRatio(3f), contentScale = ContentScale.Fit)
        } else {
            Image(
                painterResource(Res.drawable.splash_logo),
                contentDescription = "Beltevia Media",
                modifier = Modifier.heightIn(max = 72.dp),
                contentScale = ContentScale.Fit,
            )
            // The fallback draws the wordmark at fontSize, which defaults to 28 sp. The
            // uploaded-image branch shows no text.
            Text("Beltevia Media", fontSize = fontSize, fontWeight = FontWeight.Bold, color = textLight)
        }
    }
}

/** QR-Code für [text] (z. B. den otpauth-Link zur 2FA-Einrichtung), schwarz auf weiß. */
@Composable
fun QrCode(text: String, size: Dp) {
    // Ohne Inhalt (oder zu lang für einen QR-Code) bleibt die weiße Fläche leer.
    val matrix = remember(text) { runCatching { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() }
    // The canvas is a square of the given size, which is why the cell size can be taken from the
    // width alone.
    Canvas(Modifier.size(size)) {
        // White is painted first on every draw. It forms the light background and is all that
        // shows when encoding returned null.
        drawRect(Color.White)
        if (matrix == null) return@Canvas
        // The code was encoded at 0×0 pixels, so the writer returns the matrix at its own module
        // count and the canvas does the scaling. Each module becomes a Float-sized cell: a matrix
        // 25 modules wide on a 500 px canvas gives 20 px cells.
        val cell = this.size.width / matrix.width
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            // The matrix is read with x as column and y as row. Only dark modules are painted;
            // light modules leave the white showing through.
            if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
