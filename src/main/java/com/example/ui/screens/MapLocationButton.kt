/*
 * Shows a button that opens a full-screen map dialog where the user pans the map beneath a fixed
 * pin to choose a point. The dialog starts at coordinates parsed from the raw string, else the
 * given point, else a fallback center. StreetBasemap feeds camera moves into the selected point
 * and load progress into a status. Confirming passes the selected point to onChanged as a "lat,
 * lng" string and is possible only once the status is READY; cancelling or dismissing just hides
 * the dialog.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.example.domain.GuidedInventory
import com.example.model.GeoPoint

import java.util.Locale

@Composable
fun MapLocationButton(
    rawCoordinates: String,
    initialPoint: GeoPoint? = null,
    onChanged: (String) -> Unit
) {
    // The dialog's dismiss request, Cancel and "Use this point" all clear this flag to close the
    // dialog.
    var show by remember { mutableStateOf(false) }
    TextButton({ show = true }) { Text("Pick on map") }
    // Returning early drops the remembered state below from composition, so each reopening
    // recomputes the start point and resets the status to LOADING.
    if (!show) return
    // Coordinates parsed from rawCoordinates take precedence over initialPoint. This is read once per opening, so
    // later changes to either are ignored while the dialog is open.
    val existing = remember { GuidedInventory.coordinates(rawCoordinates) ?: initialPoint }
    // Fallback map center when no coordinates are known
    val center = existing ?: GeoPoint(23.685, 90.356)
    val selected = remember { mutableStateOf(center) }
    val status = remember { mutableStateOf(BasemapStatus.LOADING) }
    // Locale.ROOT keeps a dot as the decimal separator, so the fallback center formats as
    // "23.6850000, 90.3560000".
    val coords = "%.7f, %.7f".format(Locale.ROOT, selected.value.lat, selected.value.lng)
    Dialog({ show = false }, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Move the map under the pin", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    TextButton({ show = false }) { Text("Cancel") }
                    Button({ onChanged(coords); show = false }, enabled = status.value == BasemapStatus.READY) { Text("Use this point") }
                }
                // READY and any other status fall to else and show the live coordinates.
                val note = when (status.value) {
                    BasemapStatus.LOADING -> "Loading map…"
                    BasemapStatus.FAILED -> "Map unavailable. You can enter coordinates manually."
                    else -> coords
                }
                Text(note, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The map starts at center, not at selected; zoom 6 gives a wide view when no
                    // point is known, and 17 gives a close one otherwise.
                    StreetBasemap(center, if (existing == null) 6.0 else 17.0, Modifier.fillMaxSize().testTag("coordinate_picker_map"),
                        onCameraMove = { selected.value = it },
                        onStatus = { status.value = it })
                    // Raised by half its 32dp size so the icon's lower end, not its middle, sits
                    // at the box center.
                    Icon(Icons.Filled.LocationOn, "Selected location", Modifier.align(Alignment.Center).offset(y = (-16).dp).size(32.dp), tint = MaterialTheme.colorScheme.primary)
                    Surface(Modifier.align(Alignment.TopStart)) { Text("© OpenFreeMap © OpenStreetMap", Modifier.padding(4.dp), style = MaterialTheme.typography.labelSmall) }
                }
            }
        }
    }
}
