/*
 * Watches nested scrolls before the children handle them. For each user drag, it hands the
 * vertical delta, the shared drag-distance tracker and the navigation visibility state to the
 * injected reporter.
 */
package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class AuthenticatedFiberOpsScrollConnection(
    private val dragDistance: ScrollDragDistance,
    private val navVisible: MutableState<Boolean>,
    // The shell's local scroll reporter.
    private val reportScroll: (ScrollDragDistance, MutableState<Boolean>, Float) -> Unit,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only user drags count toward hiding or revealing the navigation bar.
        if (source == NestedScrollSource.UserInput) {
            reportScroll(dragDistance, navVisible, available.y)
        }
        // Returning zero consumes nothing, so the scrolling child still gets the whole delta.
        return Offset.Zero
    }
}
