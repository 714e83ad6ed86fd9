/*
 * Renders one chip per port name of the target asset and marks ports already taken by an existing
 * connection. The in-use check runs on every recomposition. It scans all existing connections
 * against the asset currently held in toAssetState, so switching the asset updates the marks.
 * Clicking writes the port name into toPortState, and selection is plain string equality against
 * that state. A used port only changes its label text; the chip stays clickable.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

        internal class PortChipItem(
    private val items: List<String>,
    private val existingConnections: List<PortConnection>,
    private val toAssetState: MutableState<NetworkAsset?>,
    private val toPortState: MutableState<String>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val port = items[index]

        // Port already taken on either end of an existing connection of the target asset
        val isUsed = existingConnections.any {
            (it.fromAssetId == toAssetState.value?.id && it.fromPort == port) ||
                    (it.toAssetId == toAssetState.value?.id && it.toPort == port)
        }

        // Two entries with the same name in items would both show as selected.
        val isSelected = toPortState.value == port

        // Only the port is captured besides the state holder, so keying on port is enough to
        // rebuild the handler.
        val onToggle = remember(port) { dualListConnectionDialogPortChipClick(port, toPortState) }
        // Keyed on isUsed too, so the label text refreshes when the target asset changes; for
        // example, a used port "3" reads "3 · in use".
        val labelRender = remember(isUsed, port) { dualListConnectionDialogPortChipLabel(isUsed, port) }
        FilterChip(
            selected = isSelected,
            onClick = onToggle,
            label = labelRender,
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(isSelected)
        )
    }
}

private fun dualListConnectionDialogPortChipClick(port: String, toPortState: MutableState<String>): () -> Unit =
    { toPortState.value = port }

private fun dualListConnectionDialogPortChipLabel(isUsed: Boolean, port: String): @Composable () -> Unit =
    { Text(text = if (isUsed) "$port · in use" else port, style = MaterialTheme.typography.labelSmall) }
