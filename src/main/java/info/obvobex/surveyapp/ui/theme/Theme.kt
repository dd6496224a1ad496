/*
 * Builds light and dark Material palettes from the shared colour constants, then wraps content in
 * a MaterialTheme with the light palette, typography and shapes.
 */
package info.obvobex.surveyapp.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

private val DarkColorPalette = darkColors(
    primary = Purple200,
    primaryVariant = Purple700,
    secondary = Teal200,
    background = GrayBackground
)

private val LightColorPalette = lightColors(
    primary = Purple500,
    primaryVariant = Purple700,
    secondary = Teal200,
    background = GrayBackground
)

/**
 * Composables inside content read these colours, fonts and shapes from MaterialTheme.
 */
@Composable
fun SupervisorTheme(content: @Composable() () -> Unit) {
    MaterialTheme(
        colors = LightColorPalette,
        typography = Typography,
        shapes = Shapes,
        content = content
    )
}
