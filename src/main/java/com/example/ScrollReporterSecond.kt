package com.example

import androidx.compose.runtime.MutableState

/**
 * Same body as ScrollReporterFirst; both feed reportScroll with the captured dragDistance and
 * navVisible.
 */
internal fun ScrollReporterSecond(dragDistance: ScrollDragDistance, navVisible: MutableState<Boolean>):
    (Float) -> Unit = { delta -> reportScroll(dragDistance, navVisible, delta) }
