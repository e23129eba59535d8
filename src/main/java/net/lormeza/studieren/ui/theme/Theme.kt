/*
 * Defines one fixed dark Material 3 palette and a wrapper that applies it to composable content.
 * No light scheme or dynamic color exists here.
 */
package net.lormeza.studieren.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These colors are public, so composables can use them directly outside the scheme.
 */
val SrBlack = Color(0xFF000000)
val SrNearBlack = Color(0xFF0E0E10)
val SrDarkGray = Color(0xFF1C1C1F)
val SrMidGray = Color(0xFF3A3A3F)
val SrLightGray = Color(0xFFB8B8C0)
val SrWhite = Color(0xFFFFFFFF)
val SrPurple = Color(0xFFFF5C0F)
val SrPurpleDark = Color(0xFFCC4A0C)
val SrPurpleLight = Color(0xFFFF9D6F)

/**
 * Only these roles are set, and every other role keeps the darkColorScheme default.
 */
private val StudieRenColorScheme = darkColorScheme(
    primary = SrPurple,
    onPrimary = SrWhite,
    primaryContainer = SrPurpleDark,
    onPrimaryContainer = SrWhite,
    secondary = SrPurpleLight,
    background = SrNearBlack,
    onBackground = SrWhite,
    surface = SrDarkGray,
    onSurface = SrWhite,
    surfaceVariant = SrMidGray,
    onSurfaceVariant = SrLightGray,
    outline = SrMidGray,
)

@Composable
fun StudieRenTheme(content: @Composable () -> Unit) {
    // All content wrapped here gets this dark scheme whatever the system light or dark setting is.
    MaterialTheme(
        colorScheme = StudieRenColorScheme,
        content = content,
    )
}
