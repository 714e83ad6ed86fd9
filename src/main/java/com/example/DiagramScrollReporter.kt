package com.example

import androidx.compose.runtime.MutableState

/**
 * Same body as MapScrollReporter; both feed reportScroll with the captured dragDistance and
 * navVisible.
 */
internal fun DiagramScrollReporter(dragDistance: ScrollDragDistance, navVisible: MutableState<Boolean>):
    (Float) -> Unit = { delta -> reportScroll(dragDistance, navVisible, delta) }
