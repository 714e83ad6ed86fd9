/*
 * Saves a cable with the same POP-id defaulting as assets get, then reports the result under the
 * cable's name.
 */
package com.example.viewmodel

import com.example.model.FiberCable

internal suspend fun FiberOpsViewModel.saveCable(cable: FiberCable, isNew: Boolean) {
        val current = _uiState.value
        val resolved = cable.copy(popId = cable.popId.ifBlank { current.pops.firstOrNull()?.id ?: "pop_main" })
        reportSave(repository.upsertCable(resolved, isNew), "${cable.name} saved")
}
