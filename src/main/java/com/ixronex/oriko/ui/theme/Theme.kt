/*
 * Builds the app's Material 3 theme. It chooses the dark or light color scheme from AppearanceMode
 * and passes in OrikoTypography, so composables inside content read Oriko colors and text styles
 * through MaterialTheme. The two schemes map Oriko color values onto Material roles. Any role not
 * passed, such as error, onBackground or onSurface, keeps the default that darkColorScheme or
 * lightColorScheme supplies.
 */
package com.ixronex.oriko.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Background and surface share one color. The container role takes the own-bubble color but reuses
 * OrikoOnPrimary for its text, the same as primary.
 */
private val DarkColors = darkColorScheme(
    primary = OrikoPrimaryDark,
    onPrimary = OrikoOnPrimary,
    primaryContainer = OrikoOwnBubbleDark,
    onPrimaryContainer = OrikoOnPrimary,
    inversePrimary = OrikoInversePrimaryDark,
    secondary = OrikoSecondaryDark,
    onSecondary = OrikoOnSecondaryDark,
    secondaryContainer = OrikoSecondaryContainerDark,
    onSecondaryContainer = OrikoOnSecondaryContainerDark,
    tertiary = OrikoTertiaryDark,
    onTertiary = OrikoOnTertiaryDark,
    tertiaryContainer = OrikoTertiaryContainerDark,
    onTertiaryContainer = OrikoOnTertiaryContainerDark,
    background = OrikoBackgroundDark,
    surface = OrikoBackgroundDark,
    surfaceVariant = OrikoSurfaceVariantDark,
    onSurfaceVariant = OrikoOnSurfaceVariantDark,
    outline = OrikoOutlineDark,
    outlineVariant = OrikoOutlineVariantDark,
    inverseSurface = OrikoInverseSurfaceDark,
    inverseOnSurface = OrikoInverseOnSurfaceDark,
    surfaceContainer = OrikoSurfaceContainerDark,
    surfaceContainerHigh = OrikoSurfaceContainerHighDark,
    surfaceContainerHighest = OrikoSurfaceContainerHighestDark,
    surfaceContainerLow = OrikoSurfaceContainerLowDark,
)

/**
 * This scheme sets the same roles as DarkColors, one for one. A role added to only one scheme
 * would differ between modes, because the other would keep the library default.
 */
private val LightColors = lightColorScheme(
    primary = OrikoPrimaryLight,
    onPrimary = OrikoOnPrimary,
    primaryContainer = OrikoOwnBubbleLight,
    onPrimaryContainer = OrikoOnPrimary,
    inversePrimary = OrikoInversePrimaryLight,
    secondary = OrikoSecondaryLight,
    onSecondary = OrikoOnSecondaryLight,
    secondaryContainer = OrikoSecondaryContainerLight,
    onSecondaryContainer = OrikoOnSecondaryContainerLight,
    tertiary = OrikoTertiaryLight,
    onTertiary = OrikoOnTertiaryLight,
    tertiaryContainer = OrikoTertiaryContainerLight,
    onTertiaryContainer = OrikoOnTertiaryContainerLight,
    background = OrikoBackgroundLight,
    surface = OrikoBackgroundLight,
    surfaceVariant = OrikoSurfaceVariantLight,
    onSurfaceVariant = OrikoOnSurfaceVariantLight,
    outline = OrikoOutlineLight,
    outlineVariant = OrikoOutlineVariantLight,
    inverseSurface = OrikoInverseSurfaceLight,
    inverseOnSurface = OrikoInverseOnSurfaceLight,
    surfaceContainer = OrikoSurfaceContainerLight,
    surfaceContainerHigh = OrikoSurfaceContainerHighLight,
    surfaceContainerHighest = OrikoSurfaceContainerHighestLight,
    surfaceContainerLow = OrikoSurfaceContainerLowLight,
)

@Composable
fun OrikoTheme(content: @Composable () -> Unit) {
    // SYSTEM follows the device's dark setting and recomposes when that setting changes. LIGHT and
    // DARK ignore the device setting.
    val isDark = when (AppearanceMode.current) {
        AppearanceMode.SYSTEM -> isSystemInDarkTheme()
        AppearanceMode.LIGHT -> false
        AppearanceMode.DARK -> true
    }
    // Shapes are not passed, so Material's default shapes apply.
    MaterialTheme(
        colorScheme = if (isDark) DarkColors else LightColors,
        typography = OrikoTypography,
        content = content,
    )
}
