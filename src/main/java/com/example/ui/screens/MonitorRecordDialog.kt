/*
 * Shows the record of a monitored subscriber or device. A subscriber gets a read-only summary with
 * only Close. A device gets either the actions dialog or, after Edit or when the mode is "edit",
 * the private editor, which edits local copies of the fields and builds one updated asset on Save.
 * On Save the editor calls onSave first, then stores the login when the login fields were shown,
 * then dismisses.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.domain.GuidedPort
import com.example.model.AssetType
import com.example.model.NetworkAsset
import com.example.security.DeviceCredentials

/**
 * The record dialog of one device or subscriber, opened by a long press on a Monitor device card
 * ("Edit or delete") and on a diagram node. [mode] "actions" lists Edit, Trace, Duplicate and
 * Delete; "edit" opens the edit form at once. The form edits the name, the physical ports and, for
 * managed equipment, the catalogue model; the management address, port and device login are
 * offered only when [onSaveCredentials] is given. [onSave] receives the edited asset. Duplicate and
 * Delete show only when their callbacks are given.
 */
@Composable
fun MonitorRecordDialog(
    record: MonitorRecord,
    onDismiss: () -> Unit,
    onSave: (NetworkAsset) -> Unit,
    onDuplicate: (() -> Unit)?,
    onTrace: (NetworkAsset) -> Unit,
    onDelete: (() -> Unit)?,
    mode: String = "actions",
    onGetCredentials: ((String) -> DeviceCredentials?)? = null,
    onSaveCredentials: ((DeviceCredentials) -> Unit)? = null,
) {
    when (record) {
        is MonitorRecord.Subscriber -> {
            // Subscriber records have no edit path; the dialog only reads fields.
            val subscriber = record.subscriber
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
                title = { Text(subscriber.customerRef) },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("PPPoE: ${subscriber.pppoeUsername}")
                        // Optional service and plan lines appear only when the values are
                        // non-null.
                        subscriber.serviceLabel?.let { Text(it) }
                        subscriber.planTier?.let { Text("Plan: $it") }
                    }
                }
            )
        }
        is MonitorRecord.Device -> {
            // Keyed on the record, so opening a different record starts again in the state that
            // the mode asks for.
            var editing by remember(record) { mutableStateOf(mode == "edit") }
            if (editing) {
                // The editor replaces the actions dialog entirely; cancelling or saving calls
                // onDismiss, which closes everything instead of returning to the actions list.
                DeviceRecordEditor(record.asset, onDismiss, onSave, onGetCredentials, onSaveCredentials)
            } else {
                val asset = record.asset
                AlertDialog(
                    onDismissRequest = onDismiss,
                    modifier = Modifier.testTag("monitor_record_dialog"),
                    confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
                    title = { Text(asset.name) },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(asset.parsedType.displayName, style = MaterialTheme.typography.bodySmall)
                            TextButton(onClick = { editing = true }) { Text("Edit") }
                            TextButton(onClick = { onTrace(asset) }) { Text("Trace") }
                            // Duplicate and Delete are shown only when their callbacks are given.
                            onDuplicate?.let { TextButton(onClick = it) { Text("Duplicate") } }
                            onDelete?.let {
                                TextButton(onClick = it) {
                                    Text("Delete", color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Edit form for one device. Every field is remembered under the asset id, so switching to another
 * asset refills the form, while recompositions for the same asset keep unsaved edits.
 */
@Composable
private fun DeviceRecordEditor(
    asset: NetworkAsset,
    onDismiss: () -> Unit,
    onSave: (NetworkAsset) -> Unit,
    onGetCredentials: ((String) -> DeviceCredentials?)?,
    onSaveCredentials: ((DeviceCredentials) -> Unit)?,
) {
    val type = asset.parsedType
    // Only routers, OLTs and managed switches get the catalogue picker, and only they can get
    // login fields.
    val managed = type == AssetType.MIKROTIK_ROUTER || type == AssetType.OLT || type == AssetType.MANAGED_SWITCH
    // The login fields need the credential vault, which only the Monitor hands in.
    val login = managed && onSaveCredentials != null
    // Read once per asset id; it stays null when no getter is given or no login is stored.
    val saved = remember(asset.id) { onGetCredentials?.invoke(asset.id) }
    var name by remember(asset.id) { mutableStateOf(asset.name) }
    var vendor by remember(asset.id) { mutableStateOf(asset.vendor) }
    var model by remember(asset.id) { mutableStateOf(asset.model) }
    var oltDriverId by remember(asset.id) { mutableStateOf(asset.oltDriverId) }
    var method by remember(asset.id) { mutableStateOf(asset.parsedMethod) }
    // An asset without a port profile starts with an empty port list.
    var ports by remember(asset.id) { mutableStateOf(asset.portProfile?.let { GuidedPort.decode(it) }.orEmpty()) }
    var address by remember(asset.id) { mutableStateOf(asset.managementAddress.orEmpty()) }
    var port by remember(asset.id) { mutableStateOf(asset.managementPort?.toString().orEmpty()) }
    var username by remember(asset.id) { mutableStateOf(saved?.username.orEmpty()) }
    // Pre-filled from the SNMP community when the starting method is SNMP_V2C and from the
    // password otherwise; changing the method later does not refill this field.
    var secret by remember(asset.id) {
        mutableStateOf(if (method == com.example.model.ConnectionMethod.SNMP_V2C) saved?.snmpCommunity.orEmpty() else saved?.password.orEmpty())
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("monitor_record_editor"),
        title = { Text("Edit ${type.displayName}") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(80) },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                if (managed) {
                    // The current pick is shown as vendor and model joined by a space, or just one
                    // of them when the other is missing, and as null when both are missing.
                    // Picking a model replaces the ports and recomputes the method, falling back
                    // to the current method when the model has no switchMethod. Clearing the pick
                    // empties vendor, model and driver but keeps the ports and method.
                    CatalogPicker(type, listOfNotNull(vendor, model).joinToString(" ").ifBlank { null }) { picked ->
                        vendor = picked?.vendor
                        model = picked?.name
                        oltDriverId = picked?.oltDriver?.name
                        if (picked != null) {
                            ports = picked.ports
                            method = deviceConnectionMethod(type, picked.oltDriver, picked.switchMethod ?: method)
                        }
                    }
                }
                // Ports stay editable for every device type, managed or not.
                PhysicalPorts(ports) { ports = it }
                if (login) {
                    DeviceLoginFields(
                        type = type,
                        method = method,
                        address = address,
                        onAddress = { address = it },
                        port = port,
                        onPort = { port = it },
                        username = username,
                        onUsername = { username = it },
                        secret = secret,
                        onSecret = { secret = it },
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val edited = asset.copy(
                        name = name.trim(),
                        vendor = vendor,
                        model = model,
                        oltDriverId = oltDriverId,
                        connectionMethod = method.name,
                        portProfile = ports.takeIf { it.isNotEmpty() }?.let { GuidedPort.encode(it) } ?: asset.portProfile,
                        managementAddress = if (login) address.trim().ifBlank { null } else asset.managementAddress,
                        managementPort = if (login) port.toLongOrNull() else asset.managementPort,
                    )
                    onSave(edited)
                    if (login && onSaveCredentials != null) {
                        // The login is built from the edited asset, after onSave, and is saved
                        // only when initialDeviceCredentials returns one. When the port list is
                        // empty, the old port profile is kept, and the address and port are
                        // overwritten only when the login fields were shown.
                        initialDeviceCredentials(edited, username, secret)?.let(onSaveCredentials)
                    }
                    onDismiss()
                },
                enabled = name.isNotBlank()
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
