/*
 * Draws one chip per port of the chosen source asset and writes the clicked port into shared
 * state. Each row also checks the existing connections, so ports already wired on either end are
 * marked.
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
import com.example.model.PortConnection
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors

internal class DualListFromPortItem(
    private val items: List<Any>,
    private val existingConnections: List<PortConnection>,
    private val fromAsset: MutableState<NetworkAsset?>,
    private val fromPort: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Entries reached by index must be Strings, or this cast throws.
        val port = items[index] as String
        // A port counts as in use when any connection has it on the chosen asset at either end.
        // Example: with a connection from A:eth0 to B:eth1, choosing A marks eth0, and choosing B
        // marks eth1.
        val isInUse = existingConnections.any {
            (it.fromAssetId == fromAsset.value?.id && it.fromPort == port) ||
                (it.toAssetId == fromAsset.value?.id && it.toPort == port)
        }
        val selected = fromPort.value == port
        // Keyed only on the port, so the handler is rebuilt when the port text at this index
        // changes.
        val onClick = remember(port) { SelectFromPort(port, fromPort) }

        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { FromPortLabel(isInUse, port) },
            shape = boxShapeSmall,
            colors = minimalFilterChipColors(),
            border = minimalFilterChipBorder(selected)
        )
    }
}

private class SelectFromPort(
    private val port: String,
    private val fromPort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fromPort.value = port
    }
}

@Composable
private fun FromPortLabel(inUse: Boolean, port: String) {
    // An in-use port shows its name followed by " · in use".
    Text(text = if (inUse) "$port · in use" else port, style = MaterialTheme.typography.labelSmall)
}
