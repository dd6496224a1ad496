/*
 * Defines fixed, fully opaque ARGB colour constants; the purple, teal and background-grey values
 * feed the Material palettes in the theme.
 */
package info.obvobex.surveyapp.ui.theme

import androidx.compose.ui.graphics.Color

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)
val Gray100 = Color(0xFFE8E8E8)
val Gray200 = Color(0xFFEBEBEB)
val TextGray500 = Color(0xFF8F90A6)
val TextDarkGray = Color(0xFF8A8A8A)
val ThemeBlue = Color(0xFF0079FF)
val ThemePink = Color(0xFFFF5858)
val GrayBackground = Color(0xFFECECEC)
val IconGray = Color(0xFF636363)
