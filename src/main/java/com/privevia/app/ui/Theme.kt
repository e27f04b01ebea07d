/*
 * Defines a fixed colour palette and a light Material 3 theme that maps its primary, background
 * and text colours.
 */
package com.privevia.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val pageBg = Color(0xFFF6F7F2)
val primary = Color(0xFF315C45)
val ink = Color(0xFF20251F)
/**
 * muted, soft and the danger pair are not placed in the scheme, so they apply only where code uses
 * them by name.
 */
val muted = Color(0xFF657062)
val soft = Color(0xFFE8ECE3)
val dangerBg = Color(0xFFF2DFDA)
val dangerInk = Color(0xFF7A2E22)

@Composable
fun PriveViaTheme(content: @Composable () -> Unit) {
    // Only four scheme slots are set; every other slot keeps lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = pageBg,
            onBackground = ink
        ),
        content = content
    )
}
