/*
 * Renders one selectable chip for the cable found at a given index of a fixed list. Selection
 * lives in two MutableState holders shared with the caller. The chip reads the selected cable to
 * decide its highlight. On click it writes both the cable and the connection type. The click
 * handler and label lambdas are remembered per cable, so recomposition reuses them instead of
 * building new ones.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.ConnectionType
import com.example.model.FiberCable
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

        internal class CableChipItem(
    private val items: List<FiberCable>,
    private val selectedCableState: MutableState<FiberCable?>,
    private val connTypeState: MutableState<ConnectionType>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy list must use items.size as its count.
        val cable = items[index]

        // Compares by id rather than by instance, so a different FiberCable object with the same
        // id still counts as selected.
        val isSelected = selectedCableState.value?.id == cable.id

        // Keyed on cable: a different cable at this index builds a new handler, otherwise the same
        // lambda reaches FilterChip on every recomposition.
        val onToggle = remember(cable) { dualListConnectionDialogCableChipClick(cable, selectedCableState, connTypeState) }
        // The label depends only on the cable, so it shares the same key as the click handler.
        val labelRender = remember(cable) { dualListConnectionDialogCableChipLabel(cable) }
        FilterChip(
            selected = isSelected,
            onClick = onToggle,
            label = labelRender,
            enabled = true,
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(isSelected)
        )
    }
}

// A cable carries a fiber core; the "no cable" chip sets PATCH instead.
private fun dualListConnectionDialogCableChipClick(
    cable: FiberCable,
    selectedCableState: MutableState<FiberCable?>,
    connTypeState: MutableState<ConnectionType>
): () -> Unit = {
    selectedCableState.value = cable
    connTypeState.value = ConnectionType.FIBER_CORE
}

/**
 * Shows the cable name in the small label style, matching the port chips.
 */
private fun dualListConnectionDialogCableChipLabel(cable: FiberCable): @Composable () -> Unit =
    { Text(text = cable.name, style = MaterialTheme.typography.labelSmall) }
