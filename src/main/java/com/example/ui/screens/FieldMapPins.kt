package com.example.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter

import com.example.model.AssetType

/** Pin colour by asset type. */
fun fieldMapPinColor(type: AssetType): Color = when (type) {
    AssetType.MIKROTIK_ROUTER -> Color(0xFF008348)
    AssetType.OLT -> Color(0xFF6331BF)
    AssetType.MANAGED_SWITCH -> Color(0xFF0064C7)
    AssetType.ONU, AssetType.CUSTOMER_ENDPOINT -> Color(0xFF00836E)
    AssetType.SPLITTER, AssetType.TJ_CLOSURE -> Color(0xFF0757D1)
    else -> Color(0xFF415776)
}

/** Centre of the pin head, 23 dp above the anchor tip. */
fun fieldMapPinHead(anchor: Offset, density: Float) =
    anchor - Offset(0f, density * 23f)

/**
 * Draws a teardrop pin whose tip sits at [anchor]: an offset shadow outline, the body in [tint]
 * with a white outline, [icon] tinted white in the head, and a ringed dot at the anchor. A
 * translucent halo is drawn behind the head when [selected]. All sizes scale with density.
 */
fun DrawScope.drawFieldMapPin(
    anchor: Offset,
    tint: Color,
    icon: Painter,
    selected: Boolean
) {
    val d = density
    // The head sits 23 × density above the tip. For example, at density 2 that is 46 px.
    val headCenter = fieldMapPinHead(anchor, d)
    val halfWidth = d * 14f
    // The shoulders sit 9 × density below the head centre. At density 1 that is 14 px above the
    // tip.
    val shoulderY = headCenter.y + d * 9f
    val path = Path().apply {
        moveTo(anchor.x, anchor.y)
        // Left side from the anchor up to the head.
        cubicTo(
            anchor.x - d * 3f, anchor.y - d * 4f,
            headCenter.x - halfWidth, shoulderY,
            headCenter.x - halfWidth, headCenter.y
        )
        // Round head.
        cubicTo(
            headCenter.x - halfWidth, headCenter.y - d * 18f,
            headCenter.x + halfWidth, headCenter.y - d * 18f,
            headCenter.x + halfWidth, headCenter.y
        )
        // Right shoulder back to the anchor.
        cubicTo(
            headCenter.x + halfWidth, shoulderY,
            anchor.x + d * 3f, anchor.y - d * 4f,
            anchor.x, anchor.y
        )
        close()
    }
    // The halo is drawn first so the body covers it. Its radius of 20 × density against a
    // half-width of 14 × density leaves a 6 × density ring visible.
    if (selected) {
        drawCircle(tint.copy(alpha = 0.25f), radius = d * 20f, center = headCenter)
    }
    // Shadow: the outline shifted slightly down.
    translate(top = d * 1.8f) {
        drawPath(path, color = Color.Black.copy(alpha = 0.28f), style = Stroke(width = d * 3f, join = StrokeJoin.Round))
    }
    drawPath(path, color = tint)
    drawPath(path, color = Color.White, style = Stroke(width = d * 1.7f, join = StrokeJoin.Round))

    val iconSize = d * 17f
    // Shifts by half the icon size so the 17 × density icon is centred on the head.
    translate(left = headCenter.x - iconSize / 2, top = headCenter.y - iconSize / 2) {
        with(icon) { draw(Size(iconSize, iconSize), colorFilter = ColorFilter.tint(Color.White)) }
    }

    // Drawn last so the ringed dot stays on top of the tip.
    drawCircle(Color.White, radius = d * 3.5f, center = anchor)
    drawCircle(tint, radius = d * 3.5f, center = anchor, style = Stroke(width = d * 1.2f))
}

val FieldMapRouteBlue = Color(0xFF0864DE)
val FieldMapFaultRed = Color(0xFFD51D30)
