/*
 * Wraps a delete callback and one connection as a no-argument function that deletes that
 * connection.
 */
package com.example.ui.screens

import com.example.model.PortConnection

internal class ConnectionDeleteAction(
    private val onDelete: (PortConnection) -> Unit,
    private val conn: PortConnection
) : () -> Unit {
    override fun invoke() = deleteConnection()
    fun deleteConnection() = onDelete(conn)
}
