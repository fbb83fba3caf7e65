package de.beltevia.media.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Listeneintrag: ein FilterChip je Bildtyp, der ausgewaehlte Typ ist markiert.
internal fun imagesDialogItem(
    items: List<String>,
    typeState: MutableState<String>,
    labels: Map<String, String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t: String = items[index]
    FilterChip(
        selected = typeState.value == t,
        onClick = { typeState.value = t },
        label = { Text(labels[t] ?: t) },
    )
}
