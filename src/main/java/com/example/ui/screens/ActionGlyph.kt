package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A small tinted icon tile: the icon in [tint] on a rounded square of the same tint at low alpha,
 * as the Monitor device card draws its type icon. [size] is the icon size in dp.
 */
@Composable
fun ActionGlyph(icon: ImageVector, tint: Color, size: Int = 20) {
    Box(
        modifier = Modifier
            .size((size + 15).dp)
            .clip(RoundedCornerShape(10.dp))
            .background(tint.copy(alpha = 0.13f)),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size.dp), tint = tint)
    }
}
