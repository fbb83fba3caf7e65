/*
 * Renders one entry of a branding-slot list: it reads the slot key and label by index, looks up
 * the slot's URL in a JSON object, and shows either an image preview or a muted placeholder. The
 * upload button records the slot in shared state and then opens the picker. The remove button
 * appears only when a URL is set; it deletes the slot through the app state in a coroutine and
 * then bumps a shared counter.
 */
package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.beltevia.media.AppState
import de.beltevia.media.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** One branding slot entry: label, preview (or placeholder) and upload/remove buttons. */
internal class BrandingSlotItem(
    private val items: List<Map.Entry<String, String>>,
    private val current: JsonObject,
    private val picker: () -> Unit,
    private val scope: CoroutineScope,
    private val app: AppState,
    private val slotToUpload: MutableState<String?>,
    private val tick: MutableState<Int>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws; each entry's key is the slot id and its
        // value is the display label.
        val (slot, label) = items[index]
        // A JSON null primitive has the content "null"; treat it as unset.
        val url = (current[slot] as? JsonPrimitive)?.content?.takeIf { it != "null" }
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, fontWeight = FontWeight.SemiBold)
            if (url != null) {
                // The preview is at most 480dp wide and always 120dp high; ContentScale.Fit keeps
                // the whole image visible inside the 6dp padding.
                Box(
                    modifier = Modifier
                        .widthIn(max = 480.dp).fillMaxWidth().height(120.dp)
                        .clip(RoundedCornerShape(4.dp)).background(Color(0xFF1C1C1C)),
                    contentAlignment = Alignment.Center,
                ) {
                    NetImage(url, Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
                }
            } else {
                Text(
                    "nicht gesetzt",
                    color = textMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Remembered per slot and picker, so the click lambda is rebuilt only when one of
                // these changes.
                val uploadClick = remember(slot, picker) {
                    {
                        // The slot is recorded before the picker is called, so it is already set
                        // when the picker runs.
                        slotToUpload.value = slot
                        picker()
                    }
                }
                NOutlinedButton(onClick = uploadClick) {
                    Text(if (url != null) "Ersetzen" else "Hochladen")
                }
                if (url != null) {
                    // tick is incremented only after deleteBrandingSlot returns; if that call
                    // throws, the counter stays unchanged.
                    val deleteClick = remember(scope, app, slot) {
                        {
                            scope.launch {
                                app.deleteBrandingSlot(slot)
                                tick.value++
                            }
                            // Without this, the lambda would return the launched Job, and its type
                            // would not match onClick's () -> Unit.
                            Unit
                        }
                    }
                    TextButton(onClick = deleteClick) { Text("Entfernen") }
                }
            }
        }
    }
}
