/*
 * Saves one newly added asset with its port connection, cable and subscribers as a single guided
 * topology, then advances the branch-building state. On success the asset and link are added to
 * the created lists and the port selection is cleared. Unless the selected kind is ONU, the
 * current parent is pushed onto the history and the new asset becomes the parent. A failure is
 * turned into a message through guidedSaveError.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.domain.GuidedPort
import com.example.domain.GuidedTopology
import com.example.model.AssetType
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.SubscriberRecord

internal suspend fun completeBranchSetup(
    onSave: suspend (GuidedTopology) -> Result<Unit>,
    asset: NetworkAsset,
    connection: PortConnection,
    cable: FiberCable,
    subscribers: List<SubscriberRecord>,
    saving: MutableState<Boolean>,
    createdAssets: MutableState<List<NetworkAsset>>,
    createdLinks: MutableState<List<PortConnection>>,
    selectedPort: MutableState<GuidedPort?>,
    kind: MutableState<AssetType>,
    parentHistory: MutableState<List<NetworkAsset>>,
    parent: MutableState<NetworkAsset>,
    error: MutableState<String?>,
) {
    val result = onSave(
        GuidedTopology(
            listOf(asset),
            listOf(connection),
            listOf(cable),
            subscribers,
        ),
    )
    // Cleared before checking the result, so the saving flag drops on success and failure alike.
    saving.value = false
    if (result.isSuccess) {
        createdAssets.value = createdAssets.value + asset
        createdLinks.value = createdLinks.value + connection
        selectedPort.value = null
        // Anything but an ONU becomes the parent for the next branch step.
        if (kind.value != AssetType.ONU) {
            // The history keeps the previous parent so later steps can go back up one level.
            parentHistory.value = parentHistory.value + parent.value
            parent.value = asset
        }
    }
    result.exceptionOrNull()?.let { error.value = guidedSaveError(it) }
}
