package de.beltevia.media.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.beltevia.media.textMuted

/**
 * Kopfbereich der Detailansicht: optionale Overline, Titel, Meta-Zeilen und Genre-Chips.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class)
private fun DetailScaffoldBody(
    overline: String?,
    layout: LayoutInfo,
    title: String,
    metaLines: List<String>,
    genres: List<String>,
    modifier: Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null overline adds no child, so no gap appears above the title.
        if (overline != null) {
            Text(
                text = overline,
                color = textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(
            text = title,
            style = if (layout.wide) MaterialTheme.typography.headlineMedium
            else MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        metaLines.forEach { line ->
            Text(
                text = line,
                color = textMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (genres.isNotEmpty()) {
            // Only added when genres exist, so an empty list adds no empty row and no extra 6dp
            // gap from spacedBy.
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                genres.forEach { g ->
                    AssistChip(
                        onClick = {},
                        label = { Text(g, style = MaterialTheme.typography.labelSmall) },
                    )
                }
            }
        }
    }
}

/** Slot-Wrapper für Action-Buttons innerhalb eines FlowRowScope. */
@Composable
private fun androidx.compose.foundation.layout.FlowRowScope.DetailActions(actions: @Composable () -> Unit) {
    // As a FlowRowScope extension it can only be called inside a FlowRow; the lambda itself has no
    // FlowRowScope receiver.
    actions()
}

private fun readExpanded(expandedDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    expandedDelegate.value

private fun writeExpanded(
    expandedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    expanded: Boolean,
) {
    // Writing the state recomposes every reader of readExpanded.
    expandedDelegate.value = expanded
}
