/*
 * Renders the fault at the given index as a banner card, with a trace action bound to that fault.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.model.SuspectedFaultArea
import com.example.ui.components.SuspectedFaultBannerCard

@Composable
internal fun LazyItemScope.MonitorFaultItem(
    index: Int,
    items: List<SuspectedFaultArea>,
    onTraceAsset: (SuspectedFaultArea) -> Unit
) {
    val item = items[index]
    // Keyed on both the callback and the item, so the lambda is rebuilt only when either changes.
    val traceAction = remember(onTraceAsset, item) {
        { onTraceAsset(item) }
    }
    SuspectedFaultBannerCard(
        item,
        traceAction
    )
}
