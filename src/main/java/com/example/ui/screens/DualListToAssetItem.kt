package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.model.NetworkAsset
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

/**
 * Chip for one target asset. The entry at index must be a NetworkAsset, or the cast throws.
 */
private class DualListToAssetItem(
    private val items: List<Any>,
    private val toAsset: MutableState<NetworkAsset?>,
    private val toPort: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val asset = items[index] as NetworkAsset
        // Selection compares ids, so an equal-id copy of the asset still shows as selected.
        val selected = toAsset.value?.id == asset.id
        // Kept across recompositions until asset changes; both state holders are fixed vals.
        val onSelect = remember(asset) { SelectToAsset(asset, toAsset, toPort) }

        FilterChip(
            selected = selected,
            onClick = onSelect,
            label = { ToAssetLabel(asset) },
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(selected)
        )
    }
}
