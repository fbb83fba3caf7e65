package de.beltevia.media.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.AppState
import de.beltevia.media.Screen
import de.beltevia.media.api.Video
import de.beltevia.media.textMuted

@Composable
private fun StudiosItem(video: Video, app: AppState) {
    // Horizontal padding comes from the current layout.
    val layout = LocalLayout.current
    Column(Modifier.padding(horizontal = layout.sidePadding)) {
        Text("Studios", fontWeight = FontWeight.Bold)
        // Each studio gets its own clickable row that opens a People screen for that studio; an
        // empty list shows only the heading.
        video.studios.forEach { st ->
            Text(
                st,
                color = textMuted,
                modifier = Modifier
                    .clickable { app.nav.push(Screen.People("studio", st)) }
                    .padding(vertical = 6.dp)
            )
        }
    }
}

@Composable
private fun SimilarItem(video: Video) {
    // The kind passed here is always "movie", whatever fields the video has; only its id varies.
    SimilarRow("movie", video.id)
}

@Composable
private fun FileInfoItem(video: Video) {
    FileInfoSection(video.id)
}

// Closes the list dialog and keeps its result message.
private fun onListResult(
    listDialogShown: MutableState<Boolean>,
    listMessage: MutableState<String>,
    msg: String
) {
    listDialogShown.value = false
    listMessage.value = msg
}
