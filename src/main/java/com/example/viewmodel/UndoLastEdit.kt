package com.example.viewmodel

import kotlinx.coroutines.flow.update

internal suspend fun FiberOpsViewModel.undoLastEdit(action: UndoAction) {
        // Each branch applies the inverse edit. A created connection is deleted, a deleted one
        // restored, and a moved asset or rerouted cable is overwritten with its previous copy.
        when (action) {
            is UndoAction.MoveAsset -> repository.upsertAsset(action.previousAsset, isNew = false)
            is UndoAction.CreatedConnection -> repository.deleteConnection(action.connectionId)
            is UndoAction.DeletedConnection -> repository.upsertConnection(action.connection)
            is UndoAction.UpdatedCableRoute -> repository.upsertCable(action.previousCable, isNew = false)
        }
        // Set regardless of the repository result, which is ignored.
        _uiState.update { it.copy(toastMessage = "Reverted last edit") }
}
