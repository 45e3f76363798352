/*
 * Wraps app content in Material 3 with one fixed light color scheme and forced right-to-left
 * layout. There is no dark variant, so system dark mode leaves the colors unchanged.
 */
package com.milevan.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Secondary and tertiary roles reuse the primary blue family, so components drawn with those roles
 * look like primary ones. Every surface container is either BgWhite or BgSoft. The scrim is Ink's
 * RGB at 0xCC alpha, 204/255, about 80% opacity.
 */
private val AppColors = lightColorScheme(
    primary = TwitterBlue,
    onPrimary = BgWhite,
    primaryContainer = PrimarySoft,
    onPrimaryContainer = TwitterBlueDark,
    inversePrimary = TwitterBlueDark,
    secondary = TwitterBlue,
    onSecondary = BgWhite,
    secondaryContainer = PrimarySoft,
    onSecondaryContainer = TwitterBlueDark,
    tertiary = TwitterBlue,
    onTertiary = BgWhite,
    tertiaryContainer = PrimarySoft,
    onTertiaryContainer = TwitterBlueDark,
    background = BgWhite,
    onBackground = Ink,
    surface = BgWhite,
    onSurface = Ink,
    surfaceVariant = BgSoft,
    onSurfaceVariant = InkSoft,
    surfaceTint = TwitterBlue,
    inverseSurface = Ink,
    inverseOnSurface = BgWhite,
    error = Danger,
    onError = BgWhite,
    errorContainer = DangerSoft,
    onErrorContainer = Danger,
    outline = LineStrong,
    outlineVariant = LineSoft,
    scrim = Color(0xCC0F1419),
    surfaceBright = BgWhite,
    surfaceContainer = BgWhite,
    surfaceContainerHigh = BgSoft,
    surfaceContainerHighest = BgSoft,
    surfaceContainerLow = BgWhite,
    surfaceContainerLowest = BgWhite,
    surfaceDim = BgSoft
)

// Layout is forced to right-to-left for the whole app.
@Composable
fun MilevanTheme(content: @Composable () -> Unit) {
    // Providing Rtl outside MaterialTheme makes every descendant lay out from the right, whatever
    // the device locale. This covers start/end padding, Row order and icon mirroring.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Only colors and appTypography are set, so shapes stay at Material defaults.
        MaterialTheme(
            colorScheme = AppColors,
            typography = appTypography,
            content = content
        )
    }
}
