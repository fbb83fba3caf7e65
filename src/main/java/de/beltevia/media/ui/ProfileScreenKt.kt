package de.beltevia.media.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import de.beltevia.media.textMuted

@Composable private fun LibraryOrderSection() {
  val app = LocalApp.current
  val scope = rememberCoroutineScope()
  // Starts from the cached list so rows show before the server answers.
  val libs = remember { mutableStateOf<List<de.beltevia.media.api.Library>>(app.libraries) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  // Frische Liste direkt vom Server.
  LaunchedEffect(Unit) {
    // A failed fetch is ignored and the cached list stays shown.
    runCatching {
      app.api.get<kotlin.collections.List<de.beltevia.media.api.Library>>("/api/libraries")
    }.onSuccess
    {
      // Updates both the local state and the app-wide cache.
      list -> libs.value = list
      app.libraries = list
    }
  }
  Text(text = "\uD83D\uDCDA Bibliotheken", fontWeight = FontWeight.Bold)
  Text(
    text = "Reihenfolge in der Leiste und auf \u201eFür dich\u201c. \u201eFür dich\u201c steht immer oben.",
    color = textMuted,
    style = MaterialTheme.typography.bodySmall
  )
  libs.value.forEachIndexed { i, lib ->
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f)) {
        Text(text = lib.name)
        Text(
          text = if (lib.mediaType == "series") "Serien" else "Filme",
          color = textMuted,
          style = MaterialTheme.typography.bodySmall
        )
      }
      // Sends the whole list of ids with this entry swapped one place up, e.g. [a, b, c] at index
      // 2 gives [a, c, b]. Disabled at index 0, so i - 1 is never negative.
      IconButton(
        onClick =
        {
          libraryOrderSectionSave(
            scope = scope,
            busy = busy,
            error = error,
            libs = libs,
            app = app,
            order = libs.value.toMutableList().also { java.util.Collections.swap(it, i, i - 1) }.map
            {
              it.id
            },
            extra = null
          )
        },
        enabled = !busy.value && i > 0
      )
      {
        Text(text = "▲")
      }
      // Disabled on the last entry, so i + 1 stays in range.
      IconButton(
        onClick =
        {
          libraryOrderSectionSave(
            scope = scope,
            busy = busy,
            error = error,
            libs = libs,
            app = app,
            order = libs.value.toMutableList().also { java.util.Collections.swap(it, i, i + 1) }.map
            {
              it.id
            },
            extra = null
          )
        },
        enabled = !busy.value && i < libs.value.size -
          1
      )
      {
        Text(text = "▼")
      }
    }
  }
  val me = app.me
  // Passes an empty order, and is enabled only while the user's own order is non-empty.
  NOutlinedButton(
    onClick =
    {
      libraryOrderSectionSave(
        scope = scope,
        busy = busy,
        error = error,
        libs = libs,
        app = app,
        order = emptyList<kotlin.String>(),
        extra = null
      )
    },
    enabled = !busy.value &&
      !(me?.libraryOrder.isNullOrEmpty())
  )
  {
    Text(text = "Reihenfolge-Abo zurücksetzen")
  }
  error.value?.let
  {
    Text(
      text = it,
      color = MaterialTheme.colorScheme.error
    )
  }
}
