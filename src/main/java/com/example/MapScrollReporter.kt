/*
 * Builds a scroll callback that passes each delta to reportScroll with the shared drag distance
 * and nav-visibility state.
 */
package com.example

import androidx.compose.runtime.MutableState

internal fun MapScrollReporter(dragDistance: ScrollDragDistance, navVisible: MutableState<Boolean>):
    (Float) -> Unit = { delta -> reportScroll(dragDistance, navVisible, delta) }
