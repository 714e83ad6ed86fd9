/*
 * Provides fixed pieces of a path-trace screen as top-level composable lambdas. Each one is built
 * once with composableLambdaInstance under its own integer key, so every caller reuses a single
 * instance instead of allocating a new lambda on each recomposition. The lambdas that take a lazy
 * item scope or a row scope accept it from their caller and ignore it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.sunsetOrangeLight

/**
 * Used as lazy list item content. The 10 dp spacing separates the glyph from the title.
 */
internal val pathTraceTitleItem = composableLambdaInstance(-211376058, false) @Composable { _: LazyItemScope ->
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ActionGlyph(Icons.Filled.Route, sunsetOrangeLight)
        Text("Path Trace", color = inkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * A null contentDescription makes this 14 dp arrow decorative, so accessibility services skip it.
 */
internal val upwardArrowIcon = composableLambdaInstance(250910714, false) @Composable {
    Icon(
    imageVector = Icons.Filled.ArrowUpward,
    contentDescription = null,
    modifier = Modifier.size(14.dp),
)
}

internal val allPonsLabel = composableLambdaInstance(-1911363796, false) @Composable {
    Text("All PONs")
}

/**
 * Button row content: icon, a 6 dp gap, then the label. The icon needs no description because the
 * label names the action.
 */
internal val fixInSchematicButtonContent = composableLambdaInstance(922713490, false) @Composable { _: RowScope ->
    Icon(
    imageVector = Icons.Filled.Build,
    contentDescription = null,
    modifier = Modifier.size(15.dp),
)
    Spacer(Modifier.width(6.dp))
    Text("Fix in Schematic")
}

/**
 * Unlike the other icons here, this one has a contentDescription, so screen readers announce it.
 * inkMuted tints it instead of the default content color.
 */
internal val clearSearchIcon = composableLambdaInstance(1762024055, false) @Composable {
    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Clear search",
                        modifier = Modifier.size(17.dp),
                        tint = inkMuted,
                    )
}
