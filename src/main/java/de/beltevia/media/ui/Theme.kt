package de.beltevia.media.ui

import androidx.compose.ui.graphics.Color

// Status-Farben (z. B. für Anfragen: verfügbar, genehmigt, offen)
val Green = Color(0xFF2EB872)
val Blue = Color(0xFF1E88E5)
val Amber = Color(0xFFFFB300)
