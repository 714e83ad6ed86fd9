/*
 * Saves an asset, giving a blank POP id the first loaded POP or a fixed fallback, and reports the
 * outcome under the asset's name.
 */
package com.example.viewmodel

import com.example.model.NetworkAsset

internal suspend fun FiberOpsViewModel.saveAsset(asset: NetworkAsset, isNew: Boolean) {
        val current = _uiState.value
        val resolved = asset.copy(
            popId = asset.popId.ifBlank { current.pops.firstOrNull()?.id ?: "pop_main" },
        )
        reportSave(repository.upsertAsset(resolved, isNew), "${asset.name} saved")
}
