/*
 * Edit records of four kinds: two keep the prior asset or cable, one a created connection's id,
 * one the deleted connection.
 */
package com.example.viewmodel

import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection

/**
 * Because the class is sealed, a `when` over these cases can be exhaustive without an `else`
 * branch.
 */
sealed class UndoAction {
    data class MoveAsset(val previousAsset: NetworkAsset) : UndoAction()
    data class CreatedConnection(val connectionId: String) : UndoAction()
    data class DeletedConnection(val connection: PortConnection) : UndoAction()
    data class UpdatedCableRoute(val previousCable: FiberCable) : UndoAction()
}
