/*
 * Draws one chip per source asset in a lazy list, backed by two MutableState holders for the
 * chosen asset and port. Each row reads its asset by index and shows it as selected when the ids
 * match. A click writes the asset first and then its default port.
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
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

internal class DualListFromAssetItem(
    private val items: List<Any>,
    private val fromAsset: MutableState<NetworkAsset?>,
    private val fromPort: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry reached by index must be a NetworkAsset, or this cast throws.
        val asset = items[index] as NetworkAsset
        // The match is by id, so a copy with the same id also shows as selected.
        val selected = fromAsset.value?.id == asset.id
        // Keyed on the asset, so one click handler is reused across recompositions until a
        // different asset sits at this index.
        val onSelect = remember(asset) { SelectFromAsset(asset, fromAsset, fromPort) }

        FilterChip(
            selected = selected,
            onClick = onSelect,
            label = { FromAssetLabel(asset) },
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(selected)
        )
    }
}

/** Picks the source asset and resets its port to the asset's first port, as the dialog starts. */
private class SelectFromAsset(
    private val asset: NetworkAsset,
    private val fromAsset: MutableState<NetworkAsset?>,
    private val fromPort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fromAsset.value = asset
        // Falls back to an empty string when the asset has no ports; with ports eth0 and eth1,
        // eth0 is chosen.
        fromPort.value = asset.availablePorts().firstOrNull() ?: ""
    }
}

@Composable
private fun FromAssetLabel(asset: NetworkAsset) {
    Text(text = asset.name, style = MaterialTheme.typography.labelSmall)
}
