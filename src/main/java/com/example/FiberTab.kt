/*
 * Defines the console's five top-level tabs, each with a display label, a filled Material icon and
 * a UI test tag, and gives each tab its own accent color for the dark and light themes through
 * accent.
 */
package com.example

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The five top-level areas of the console.
 */
enum class FiberTab(
    val label: String,
    val icon: ImageVector,
    val testTag: String,
) {
    /**
     * Declaration order sets each ordinal and the order of entries, so anything that iterates the
     * tabs or stores ordinals depends on this order.
     */
    MONITOR("Monitor", Icons.Filled.MonitorHeart, "nav_monitor"),
    MAP("Map", Icons.Filled.Map, "nav_map"),
    DIAGRAM("Diagram", Icons.Filled.AccountTree, "nav_diagram"),
    TRACE("Trace", Icons.Filled.Route, "nav_trace"),
    OPS("Ops", Icons.Filled.Settings, "nav_ops");

    /**
     * Accent color of the tab, tuned per theme.
     */
    fun accent(dark: Boolean): Color =
        if (dark) {
            // Both whens are exhaustive over the enum, so a new tab will not compile until it has
            // a dark and a light color.
            when (this) {
                MONITOR -> Color(0xFF6FAEFF) // #6faeff
                MAP -> Color(0xFF68DFC2) // #68dfc2
                DIAGRAM -> Color(0xFFC1A2F9) // #c1a2f9
                TRACE -> Color(0xFFFFB37A) // #ffb37a
                OPS -> Color(0xFFAAC0DB) // #aac0db
            }
        } else {
            // Light colors are separate constants, not derived from the dark ones, so editing one
            // theme leaves the other unchanged.
            when (this) {
                MONITOR -> Color(0xFF245BCD) // #245bcd
                MAP -> Color(0xFF007962) // #007962
                DIAGRAM -> Color(0xFF693CB3) // #693cb3
                TRACE -> Color(0xFFA04715) // #a04715
                OPS -> Color(0xFF425E83) // #425e83
            }
        }
}
