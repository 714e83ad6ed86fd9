/*
 * Enumerates four map modes: inspecting, placing or moving an asset, and drawing a cable.
 */
package com.example.ui.screens

internal enum class MapEditMode {
    INSPECT,
    PLACE_ASSET,
    MOVE_ASSET,
    DRAW_CABLE,
}
