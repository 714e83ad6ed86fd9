/*
 * Wraps content in the app's Material 3 theme, with the dark flag choosing between the dark and
 * light base colour schemes and made available to every descendant before the scheme is built.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

/** The app's MaterialTheme; [dark] is provided as LocalFiberDark, which the colour getters in Color.kt read. */
@Composable
fun FiberOpsTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalFiberDark provides dark) {
        // Both branches pass the same primary, background and surface colours, so only the
        // scheme's other roles differ between dark and light.
        val colors = if (dark) {
            darkColorScheme(primary = electricBlue, background = midnightBlack, surface = midnightSurface)
        } else {
            lightColorScheme(primary = electricBlue, background = midnightBlack, surface = midnightSurface)
        }
        MaterialTheme(colorScheme = colors, content = content)
    }
}
