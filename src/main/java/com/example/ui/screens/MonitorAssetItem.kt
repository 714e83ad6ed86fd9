/*
 * Renders one equipment row of a lazy monitor list. It looks up the asset by index, checks whether
 * credentials exist for its id, and builds the edit and open actions. It then passes them with the
 * UI state to MonitorEquipmentSummary. Both actions get shared mutable state holders owned by the
 * caller.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.model.NetworkAsset
import com.example.viewmodel.FiberOpsUiState

internal class MonitorAssetItem(
    private val items: List<NetworkAsset>,
    private val uiState: FiberOpsUiState,
    private val hasCredentials: (String) -> Boolean,
    private val canEdit: Boolean,
    private val onTraceAsset: (NetworkAsset) -> Unit,
    private val onFocusAsset: (NetworkAsset) -> Unit,
    private val localRecord: MutableState<NetworkAsset?>,
    private val inspectedDevice: MutableState<NetworkAsset?>
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val asset = items[index]
        val hasKey = hasCredentials(asset.id)
        // An edit action exists only when canEdit is true, and a null handler gives the summary no
        // edit action.
        val onEdit: (() -> Unit)? = if (canEdit) {
            remember(asset) { OpenAssetRecordAction(asset, localRecord) }
        } else {
            null
        }
        // The open action is remembered per asset and both callbacks, and it also receives the
        // inspectedDevice state.
        val onOpen = remember(asset, onTraceAsset, onFocusAsset) {
            FocusAssetAction(asset, onTraceAsset, onFocusAsset, inspectedDevice)
        }
        MonitorEquipmentSummary(asset, uiState, hasKey, onEdit, onOpen)
    }
}
