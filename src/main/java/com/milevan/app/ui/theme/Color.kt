/*
 * Fixed opaque 0xFFRRGGBB palette constants read by the app theme, most paired as a strong color
 * with a pale "Soft" tint.
 */
package com.milevan.app.ui.theme

import androidx.compose.ui.graphics.Color

val TwitterBlue = Color(0xFF1D9BF0)
val TwitterBlueDark = Color(0xFF1A8CD8)
val PrimarySoft = Color(0xFFE8F5FD)
val Ink = Color(0xFF0F1419)
val InkSoft = Color(0xFF536471)
val Muted = Color(0xFF8899A6)
val BgWhite = Color(0xFFFFFFFF)
val BgSoft = Color(0xFFF7F9F9)
val LineSoft = Color(0xFFEFF3F4)
val LineStrong = Color(0xFFCFD9DE)
val Success = Color(0xFF00BA7C)
val SuccessSoft = Color(0xFFDEF1E6)
val Danger = Color(0xFFF4212E)
val DangerSoft = Color(0xFFFDEBEC)
