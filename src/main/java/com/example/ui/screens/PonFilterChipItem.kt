/*
 * Draws one filter chip per PON in a lazy list and ties its click to a downstream trace request.
 * The chip reads selectedPonFilter to decide its highlight. The click action writes that same
 * state, then calls onTraceDownstream with the traced start asset id and the chosen PON.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.TraceResult
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

private class PonFilterChipItem(
    private val items: List<String>,
    private val onTraceDownstream: (String, String) -> Unit,
    private val trace: TraceResult,
    private val selectedPonFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val pon = items[index]
        // A null selection highlights no chip, and only an exact string match selects this one.
        val isSelected = selectedPonFilter.value == pon
        // Kept across recompositions and rebuilt only when pon, the callback or trace changes.
        val onClick =
            remember(pon, onTraceDownstream, trace) {
                PonFilterClickAction(pon, onTraceDownstream, trace, selectedPonFilter)
            }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = {
                PonFilterLabel(pon)
            },
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(isSelected),
        )
    }
}

/** Highlights the PON and asks for a downstream trace of the traced asset limited to it. */
private class PonFilterClickAction(
    private val pon: String,
    private val onTraceDownstream: (String, String) -> Unit,
    private val trace: TraceResult,
    private val selectedPonFilter: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Writing the shared state recomposes the chips that read it, so the clicked chip becomes
        // selected and any other deselects.
        selectedPonFilter.value = pon
        onTraceDownstream(trace.startAsset.id, pon)
    }
}

@Composable
private fun PonFilterLabel(pon: String) {
    Text(pon)
}
