/*
 * Provides two Compose form controls for an asset editor: a searchable picker for a device model
 * from the guided inventory, and an editor for a device's list of physical ports. Neither control
 * owns the selection or the port list. The caller passes them in and receives every change through
 * the callback, which it must feed back to redraw. Only dialog visibility, the search text and the
 * draft fields of the port being edited are kept as local state.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.domain.GuidedDeviceModel
import com.example.domain.GuidedInventory
import com.example.domain.GuidedPort
import com.example.domain.PortKind
import com.example.model.AssetType
import com.example.ui.components.assetAccentColor
import com.example.ui.components.assetIcon
import com.example.ui.theme.LocalFiberDark

@Composable
fun CatalogPicker(type: AssetType, selected: String?, onSelect: (GuidedDeviceModel?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The list is cached per asset type and rebuilt only when the type changes, ordered by vendor
    // and then by name.
    val models = remember(type) { GuidedInventory.models(type).sortedWith(compareBy({ it.vendor }, { it.name })) }
    val dark = LocalFiberDark.current
    // The search text is cleared each time the dialog opens, so an earlier query never hides
    // models.
    OutlinedButton(onClick = { query = ""; open = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(assetIcon(type), null, tint = assetAccentColor(type, dark)); Text(selected ?: "Choose a device model", Modifier.padding(start = 8.dp))
    }
    if (open) {
        // Matching is case-insensitive against the model's text plus its OLT driver label or,
        // failing that, its switch method name. The query is trimmed, so "  acme " matches like
        // "acme", and a blank query keeps every model.
        val filtered = models.filter { "$it ${it.oltDriver?.label ?: it.switchMethod?.displayName ?: ""}".contains(query.trim(), true) }
        // The confirm slot holds "Clear", which reports null so the caller can drop the chosen
        // model, while "Cancel" only closes the dialog.
        AlertDialog(onDismissRequest = { open = false }, confirmButton = { TextButton(onClick = { open = false; onSelect(null) }) { Text("Clear") } }, dismissButton = { TextButton(onClick = { open = false }) { Text("Cancel") } }, title = { Text("${type.displayName} models") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Search models") }, leadingIcon = { Icon(Icons.Filled.Search, null) }, singleLine = true)
                    LazyColumn(Modifier.heightIn(max = 330.dp)) {
                        items(filtered, key = { it.toString() }) { model ->
                            TextButton(onClick = { onSelect(model); open = false }, modifier = Modifier.fillMaxWidth()) { Text(model.toString(), Modifier.fillMaxWidth()) }
                        }
                        // Shown when the filter leaves nothing, instead of an empty list.
                        if (filtered.isEmpty()) item { Text("No matching models") }
                    }
                }
            })
    }
}

@Composable
fun PhysicalPorts(ports: List<GuidedPort>, onChange: (List<GuidedPort>) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // A null value means no editor is open. -1 means adding, because getOrNull(-1) yields no
    // current port. Any other value is the index of the port being edited.
    var editing by remember { mutableStateOf<Int?>(null) }
    val accent = Color(if (LocalFiberDark.current) 0xFF74E4CB else 0xFF0C7463)
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Filled.SettingsEthernet, null, tint = accent); Text("Physical ports (${ports.size})", Modifier.padding(start = 8.dp))
    }
    // Lists at most four names. With six ports it reads "a · b · c · d · +2 more".
    if (ports.isNotEmpty()) Text(ports.take(4).joinToString(" · ") { it.name }.let { if (ports.size > 4) "$it · +${ports.size - 4} more" else it }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The "Add port" button is disabled once the list holds 192 ports.
    if (open) AlertDialog(onDismissRequest = { open = false }, dismissButton = { TextButton(onClick = { editing = -1 }, enabled = ports.size < 192) { Text("Add port") } }, confirmButton = { TextButton(onClick = { open = false }) { Text("Done") } }, title = { Text("Physical ports") }, text = {
        Column(verticalArrangement = Arrangement.Top) {
            Text("Use the edit button to change a port’s label, type, or use.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Rows are keyed by port name, which the editor keeps unique. The index used for
            // editing is looked up by equality, and deletion reports a new list without that port.
            LazyColumn(Modifier.heightIn(max = 370.dp)) { items(ports, key = { it.name }) { port -> val i = ports.indexOf(port); Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Filled.Cable, null, tint = accent, modifier = Modifier.size(18.dp)); Column(Modifier.weight(1f)) { Text(port.name, maxLines = 1, overflow = TextOverflow.Ellipsis); Text("${port.kind.label} · ${port.use}", style = MaterialTheme.typography.labelSmall, color = accent) }; IconButton({ editing = i }) { Icon(Icons.Filled.Edit, null) }; IconButton({ onChange(ports - port) }) { Icon(Icons.Filled.RemoveCircleOutline, null, tint = MaterialTheme.colorScheme.error) } } } }
        }
    })
    editing?.let { i ->
        val current = ports.getOrNull(i)
        // The drafts are keyed on the index, so opening a different port, or switching to add,
        // reloads them. A new port starts as copper, "Unused" and with no name.
        var name by remember(i) { mutableStateOf(current?.name ?: "") }
        var kind by remember(i) { mutableStateOf(current?.kind ?: PortKind.COPPER) }
        var use by remember(i) { mutableStateOf(current?.use ?: "Unused") }
        // A name must be non-empty, free of '|' and control characters, and unique among the other ports (ignoring case)
        val valid = name.trim().let { it.isNotEmpty() && it.none { c -> c == '|' || c.isISOControl() } && ports.withIndex().none { (j, p) -> j != i && p.name.equals(it, true) } }
        AlertDialog(onDismissRequest = { editing = null }, title = { Text(if (current == null) "Add physical port" else "Edit physical port") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Input is cut to 48 characters. The error state is shown only once something has
                // been typed, so an empty new name is not flagged.
                OutlinedTextField(name, { name = it.take(48) }, label = { Text("Port name") }, isError = name.isNotBlank() && !valid, singleLine = true, modifier = Modifier.fillMaxWidth())
                GuidedChoice("Port type", kind, PortKind.entries, { it.label }) { kind = it }
                GuidedChoice("Port use", use, listOf("Unused", "In use", "Upstream"), { it }) { use = it }
            } },
            confirmButton = { Button({ val p = GuidedPort(name.trim(), kind, use); onChange(if (current == null) ports + p else ports.mapIndexed { j, old -> if (j == i) p else old }); editing = null }, enabled = valid) { Text("Save") } },
            dismissButton = { TextButton({ editing = null }) { Text("Cancel") } })
    }
}
