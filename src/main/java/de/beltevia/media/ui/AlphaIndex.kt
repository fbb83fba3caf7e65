/*
 * Maps sort titles to a 27-entry letter index and draws a touchable vertical strip of those
 * letters. alphaLetterOf reduces a title to one bucket of ALPHA_LETTERS, so callers can build the
 * available set from it. AlphaIndex shows every bucket, highlights current, and reports taps and
 * drags through onLetter only for buckets in available. A touch position becomes a bucket by
 * cutting the strip height into equal slices, which matches the equal weights the letters are laid
 * out with.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.beltevia.media.accent
import de.beltevia.media.textMuted

/** Fixed index order: # first, then A–Z. */
val ALPHA_LETTERS: List<String> = listOf("#") + ('A'..'Z').map { it.toString() }

/**
 * [sortTitle]-based bucket label: the first non-blank character maps to its uppercase
 * letter, folding common diacritics (so "Über" → "U"); anything else → "#".
 */
fun alphaLetterOf(sortTitle: String): String {
    // Blank or empty titles return "#" here, and uppercasing runs before the fold lookup, so FOLD
    // only needs uppercase keys.
    val first = sortTitle.trimStart().firstOrNull()?.uppercaseChar() ?: return "#"
    val mapped = FOLD[first] ?: first
    // Example: "  éclair" gives 'É', folded to 'E'; "42 Days" gives '4', which lies outside A–Z
    // and lands in "#".
    return if (mapped in 'A'..'Z') mapped.toString() else "#"
}

private val FOLD = mapOf(
    'Ä' to 'A', 'Á' to 'A', 'À' to 'A', 'Â' to 'A', 'Å' to 'A',
    'Ö' to 'O', 'Ó' to 'O', 'Ò' to 'O', 'Ô' to 'O',
    'Ü' to 'U', 'Ú' to 'U', 'Ù' to 'U', 'Û' to 'U',
    'É' to 'E', 'È' to 'E', 'Ê' to 'E',
    'Í' to 'I', 'Ì' to 'I', 'Î' to 'I',
    'Ñ' to 'N', 'Ç' to 'C', 'ẞ' to 'S',
)

/**
 * Vertical A–Z (+ #) index strip. Letters with no entries are rendered dim and
 * do not trigger [onLetter]; the current letter is highlighted. Drag/tap jumps.
 */
@Composable
fun AlphaIndex(
    available: Set<String>,
    current: String?,
    onLetter: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Starts at 1 and is kept at least 1, so the division in pick can never be by zero, either
    // before the first layout or after it.
    var heightPx by remember { mutableIntStateOf(1) }
    var lastIdx by remember { mutableIntStateOf(-1) }

    fun pick(y: Float) {
        // Example: on a 540 px strip, y = 300 gives 300 / 540 × 27 = 15, which is "O"; touches
        // above or below the strip are clamped to "#" or "Z".
        val i = ((y / heightPx) * ALPHA_LETTERS.size).toInt()
            .coerceIn(0, ALPHA_LETTERS.lastIndex)
        // Repeated hits in the same slice during a drag are dropped, so onLetter fires once per
        // letter change; tap and drag start reset lastIdx so the same letter can fire again.
        if (i != lastIdx) {
            lastIdx = i
            val l = ALPHA_LETTERS[i]
            if (l in available) onLetter(l)
        }
    }

    // Padding is applied before onSizeChanged and pointerInput, so the measured height and the
    // touch y both refer to the padded inner area. Keying pointerInput on available restarts the
    // detectors, so pick checks the current set.
    Column(
        modifier = modifier
            .width(26.dp)
            .fillMaxHeight()
            .padding(vertical = 6.dp)
            .onSizeChanged { heightPx = it.height.coerceAtLeast(1) }
            .pointerInput(available) { detectTapGestures { lastIdx = -1; pick(it.y) } }
            .pointerInput(available) {
                detectVerticalDragGestures(
                    onDragStart = { p -> lastIdx = -1; pick(p.y) },
                    onDragEnd = { lastIdx = -1 },
                    onVerticalDrag = { change, _ -> pick(change.position.y) },
                )
            },
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ALPHA_LETTERS.forEach { l ->
            val has = l in available
            val active = l == current
            // Equal weights give every letter the same height, matching the uniform slicing in
            // pick.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    l,
                    fontSize = 11.sp,
                    fontWeight = if (active) FontWeight.ExtraBold else FontWeight.Medium,
                    color = when {
                        // The current letter takes the accent colour even when it has no entries.
                        active -> accent
                        has -> Color(0xFFE6E6E6)
                        else -> textMuted.copy(alpha = 0.35f)
                    },
                )
            }
        }
    }
}
