/*
 * Undoes one recorded edit by writing its inverse: restoring the previous asset or cable version,
 * deleting a connection that was created, or re-inserting one that was deleted.
 */
package com.example.viewmodel

internal suspend fun FiberOpsViewModel.revertEdit(action: UndoAction) {
        val result = when (action) {
            is UndoAction.MoveAsset -> repository.upsertAsset(action.previousAsset, isNew = false)
            is UndoAction.CreatedConnection -> repository.deleteConnection(action.connectionId)
            is UndoAction.DeletedConnection -> repository.upsertConnection(action.connection)
            is UndoAction.UpdatedCableRoute -> repository.upsertCable(action.previousCable, isNew = false)
        }
        // A failed revert shows its error instead of the success message.
        reportSave(result, "Reverted last edit")
}
