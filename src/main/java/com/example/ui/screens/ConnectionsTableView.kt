/*
 * Shows each PortConnection as a card in a lazy list, resolving the two asset names and the cable
 * through the id maps passed in. A missing asset falls back to its raw id, and a missing cable
 * falls back to the connection type's display name. canEdit decides whether the cable can be
 * picked and whether the row gets a delete button. The list holds no state of its own and redraws
 * from conns and the maps on each recomposition.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.ui.components.FiberCoreBadge
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightSurface
import com.example.ui.theme.sunsetOrange

/**
 * The diagram's links as a table: both ends with their ports, the cable and core, and a delete
 * per row for roles that can edit. Picking a row's cable hands it to [onPickCable].
 */
@Composable
fun ConnectionsTableView(
    conns: List<PortConnection>,
    assetById: Map<String, NetworkAsset>,
    cableById: Map<String, FiberCable>,
    canEdit: Boolean,
    onDelete: (PortConnection) -> Unit,
    modifier: Modifier = Modifier,
    onPickCable: ((FiberCable) -> Unit)? = null,
) {
    // The caller's modifier is applied first, so its size or weight constraints hold before
    // fillMaxWidth and the test tag.
    LazyColumn(
        modifier = modifier.fillMaxWidth().testTag("connections_table"),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The placeholder is added beside the items call, which then runs with a count of zero.
        if (conns.isEmpty()) {
            item { Text("No links yet.", color = inkSecondary, style = MaterialTheme.typography.bodySmall) }
        }
        // Rows are keyed by connection id, so LazyColumn keeps each row's state when the list
        // reorders, and the ids in conns must be unique.
        items(conns.size, key = { conns[it].id }) { index ->
            val conn = conns[index]
            // If the id is missing from assetById, the raw id is shown, e.g. "a1 · 3 → Splitter ·
            // 1" when a1 is unknown.
            val fromName = assetById[conn.fromAssetId]?.name ?: conn.fromAssetId
            val toName = assetById[conn.toAssetId]?.name ?: conn.toAssetId
            // A null cableId and an id missing from cableById both give a null cable.
            val cable = conn.cableId?.let { cableById[it] }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = boxShapeMedium,
                color = midnightSurface,
                border = BorderStroke(1.dp, midnightBorder),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            "$fromName · ${conn.fromPort} → $toName · ${conn.toPort}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = inkPrimary,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The cable name is a clickable button only when a cable exists, the
                            // role can edit and a callback was supplied; any other combination
                            // shows plain text.
                            if (cable != null && canEdit && onPickCable != null) {
                                TextButton(
                                    onClick = { onPickCable(cable) },
                                    modifier = Modifier.testTag("connection_cable_${conn.id}"),
                                ) { Text(cable.name) }
                            } else {
                                // With no cable, the connection type's display name fills the
                                // slot, so the second line is never empty.
                                Text(
                                    cable?.name ?: conn.parsedConnectionType.displayName,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = inkSecondary,
                                )
                            }
                            // The badge appears only for a core number above zero; the Long is
                            // narrowed with toInt for the badge.
                            if (conn.fiberCoreNumber > 0L) {
                                FiberCoreBadge(conn.fiberCoreNumber.toInt(), conn.fiberColor)
                            }
                        }
                    }
                    // The delete button appears only when canEdit is true; its click handler is
                    // built from onDelete and this row's connection.
                    if (canEdit) {
                        TextButton(
                            onClick = ConnectionDeleteAction(onDelete, conn),
                            modifier = Modifier.testTag("delete_connection_${conn.id}"),
                        ) { Text("Delete", color = sunsetOrange) }
                    }
                }
            }
        }
    }
}
