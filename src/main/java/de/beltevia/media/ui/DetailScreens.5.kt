package de.beltevia.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import de.beltevia.media.background

// Header of a detail screen: the backdrop (or the poster when there is no backdrop) sized
// from the layout and capped at 42% of the screen height, with a darkening gradient on top.
@Composable
private fun DetailBackdrop(layout: LayoutInfo, backdrop: String?, poster: String?) {
    Box {
        // Height is 3/7 of the width on wide layouts, else 9/16; e.g. 400 dp width gives 225 dp
        // unless 42% of screen height is less.
        val height = layout.widthDp * (if (layout.wide) 0.42857143f else 0.5625f)
        NetImage(
            backdrop ?: poster,
            Modifier.fillMaxWidth().height(minOf(height, layout.heightDp * 0.42f)),
        )
        // Declared after the image so it draws on top; matchParentSize takes the image's size
        // without enlarging the Box.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(listOf(Color(0x33000000), background))
            )
        )
    }
}
