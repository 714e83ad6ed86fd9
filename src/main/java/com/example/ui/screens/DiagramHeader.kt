/*
 * Draws the compact title bar of the schematic view, with a title and link count on the left and
 * icon buttons on the right. The buttons act on state the caller owns: fit hands the assets and
 * the view holders to fitDiagram, undo forwards to onUndo, and the list toggle flips a shared flag
 * that also tints its own icon. Only uiState.undoDepth is read from the UI state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CropFree
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.model.NetworkAsset
import com.example.ui.theme.electricBlueLight
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.viewmodel.FiberOpsUiState

/**
 * The four mutable holders belong to the caller. This header writes showList itself and passes
 * canvasSize, zoom and pan on without reading them.
 */
@Composable
private fun DiagramHeader(links: List<*>, assets: List<NetworkAsset>, uiState: FiberOpsUiState, onUndo: () -> Unit, canvasSize: MutableState<IntSize>, zoom: MutableFloatState, pan: MutableState<Offset>, showList: MutableState<Boolean>): Unit {
    Column(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp),
      verticalArrangement = Arrangement.spacedBy(0.dp),
      horizontalAlignment = Alignment.Start
    ) {
      // Compact header
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
          Text("Schematic", color = inkPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
          // Because links is typed List<*>, only its size is used here; an empty list reads "0
          // links".
          Text("${links.size} links", color = inkMuted, style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
          // The click lambda is cached with assets as its key, so a new asset list instance builds
          // a new lambda instead of fitting a list captured earlier.
          IconButton(onClick = remember(assets) { { fitDiagram(assets, canvasSize, zoom, pan) } }) {
            Icon(Icons.Filled.CropFree, contentDescription = "Fit diagram")
          }
          // At an undoDepth of zero the button leaves the composition entirely, so its test tag
          // disappears and the row shrinks.
          if (uiState.undoDepth > 0) {
            IconButton(
              onClick = onUndo,
              modifier = Modifier.size(40.dp).testTag("diagram_undo_button")
            ) {
              Icon(Icons.Filled.Undo, contentDescription = "Undo last patch", tint = electricBlueLight)
            }
          }
          // Reading showList at click time keeps the cached lambda current. The same flag turns
          // the icon blue while the table is shown.
          IconButton(
            onClick = remember { { showList.value = !showList.value } },
            modifier = Modifier.size(40.dp).testTag("diagram_list_toggle")
          ) {
            Icon(
              Icons.Filled.List,
              contentDescription = "Connection table",
              modifier = Modifier.size(20.dp),
              tint = if (showList.value) electricBlueLight else inkSecondary
            )
          }
        }
      }
    }
}
