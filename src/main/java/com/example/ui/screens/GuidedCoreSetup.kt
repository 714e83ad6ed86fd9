/*
 * Runs a two-step dialog that builds a core network before anything is stored. In the first step
 * the user adds router, managed switch or OLT devices from the catalogue, each with ports and an
 * optional login. In the second step the user patches free ports of those new devices and of
 * existing managed equipment other than ONUs. Devices, pending links and logins live only in
 * remembered lists until Done. Done passes those state holders to completeCoreSetup inside a
 * coroutine, after setting saving so the dialog cannot be dismissed or stepped back while the save
 * runs.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.LocalNetworkAds
import com.example.domain.GuidedDeviceModel
import com.example.domain.GuidedMedium
import com.example.domain.GuidedPort
import com.example.domain.GuidedTopology
import com.example.domain.OltDriver
import com.example.domain.usesPort
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.ConnectionType
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.security.DeviceCredentials
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Guided core setup: pick the core devices (router, switch, OLT) from the catalogue with their
 * ports and logins, then link them. Done saves the devices and links as one topology and then
 * the logins.
 */
@Composable
fun GuidedCoreSetup(
    popId: String,
    assets: List<NetworkAsset>,
    connections: List<PortConnection>,
    onDismiss: () -> Unit,
    onSave: suspend (GuidedTopology) -> Result<Unit>,
    onSaveCredentials: (DeviceCredentials) -> Unit,
    onComplete: () -> Unit,
) {
    // Done launches the suspending save in this scope; the scope is tied to the composition, so
    // the save is cancelled if the dialog leaves it.
    val scope = rememberCoroutineScope()
    // Read here because a composition local cannot be read inside the launched coroutine; it is
    // passed through to completeCoreSetup unchanged.
    val ads = LocalNetworkAds.current
    // These five are kept as MutableState holders rather than delegated vars because
    // completeCoreSetup receives the holders themselves, so it can read and update them after the
    // click.
    val created = remember { mutableStateOf<List<NetworkAsset>>(emptyList()) }
    val links = remember { mutableStateOf<List<PortConnection>>(emptyList()) }
    val logins = remember { mutableStateOf<List<DeviceCredentials>>(emptyList()) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Switches between the device step (false) and the link step (true); going Back keeps all
    // lists, because they are remembered independently of this flag.
    var connecting by remember { mutableStateOf(false) }

    // The device being added.
    var type by remember { mutableStateOf(AssetType.MIKROTIK_ROUTER) }
    // The form below describes the one device being entered and is reset after each Add device,
    // except for the type.
    var model by remember { mutableStateOf<GuidedDeviceModel?>(null) }
    var ports by remember { mutableStateOf<List<GuidedPort>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var secret by remember { mutableStateOf("") }
    // Recomputed on every recomposition, so picking another type or model changes the login fields
    // at once; with no model, or a model without switchMethod, NONE is passed as the switch
    // fallback.
    val method = deviceConnectionMethod(type, model?.oltDriver, model?.switchMethod ?: ConnectionMethod.NONE)

    // The link being added.
    val linkable = assets.filter { it.parsedType.isManagedEquipment() && it.parsedType != AssetType.ONU } + created.value
    // Unsaved devices are appended after the stored ones, so a device added in step one can be
    // linked before Done; because this is recomputed each time, a removed device disappears from
    // the choices.
    var from by remember { mutableStateOf<NetworkAsset?>(null) }
    var fromPort by remember { mutableStateOf<GuidedPort?>(null) }
    var to by remember { mutableStateOf<NetworkAsset?>(null) }
    var toPort by remember { mutableStateOf<GuidedPort?>(null) }
    var medium by remember { mutableStateOf(GuidedMedium.COPPER) }
    // Returns the ports of the asset that no saved connection and no pending link already uses on
    // that asset; for example, once a pending link takes a router port, that port is no longer
    // offered on either side. A null asset gives an empty list, which disables its port choice.
    fun freePorts(asset: NetworkAsset?): List<GuidedPort> = asset?.let { a ->
        GuidedPort.forAsset(a).filter { p -> (connections + links.value).none { it.usesPort(a.id, p.name) } }
    }.orEmpty()

    // While a save runs, tapping outside is ignored so the save cannot be abandoned halfway.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { if (connecting) connectCoreDevicesHeading() else setUpCoreDevicesHeading() },
        text = {
            Column(
                Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (!connecting) {
                    // Removing a device also drops its pending login and every pending link that
                    // starts or ends at it, so nothing left refers to a device that will not be
                    // saved.
                    created.value.forEach { device ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The glyph shows only when the stored driver id resolves to an
                            // OltDriver, which in practice means an OLT picked from the catalogue
                            // with a driver.
                            OltDriver.fromId(device.oltDriverId)?.let { oltActionGlyph(it) }
                            Text("${device.name} · ${device.vendor.orEmpty()} ${device.model.orEmpty()}", Modifier.weight(1f))
                            TextButton(onClick = {
                                created.value = created.value - device
                                logins.value = logins.value.filterNot { it.deviceId == device.id }
                                links.value = links.value.filterNot { it.fromAssetId == device.id || it.toAssetId == device.id }
                            }, content = removeTextButton)
                        }
                    }
                    HorizontalDivider()
                    // Changing the type clears the model and ports because catalogue models belong
                    // to one type; name and login fields are kept.
                    GuidedChoice("Device type", type, listOf(AssetType.MIKROTIK_ROUTER, AssetType.MANAGED_SWITCH, AssetType.OLT), { it.displayName }) {
                        type = it
                        model = null
                        ports = emptyList()
                    }
                    // Picking a model copies its ports and fills the name only while the name is
                    // blank, so a typed name survives; clearing the pick also clears the ports.
                    CatalogPicker(type, model?.toString()) { picked ->
                        model = picked
                        ports = picked?.ports.orEmpty()
                        if (picked != null && name.isBlank()) name = picked.name
                    }
                    PhysicalPorts(ports) { ports = it }
                    // Names are capped at 80 characters while typing and trimmed when the device
                    // is added.
                    OutlinedTextField(name, { name = it.take(80) }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    DeviceLoginFields(type, method, address, { address = it }, port, { port = it }, username, { username = it }, secret, { secret = it })
                    // Builds the device locally with a random asset_ id. A blank address becomes
                    // null, a non-numeric port becomes null, and diagramX spaces devices 180 apart
                    // by creation order, so the third device gets 360.0. A login is queued only
                    // when initialDeviceCredentials returns one. The button needs a non-blank name
                    // and at least one port.
                    OutlinedButton(
                        onClick = {
                            val device = NetworkAsset(
                                id = "asset_${UUID.randomUUID()}",
                                name = name.trim(),
                                assetType = type.name,
                                popId = popId,
                                vendor = model?.vendor,
                                model = model?.name,
                                managementAddress = address.trim().ifBlank { null },
                                managementPort = port.toLongOrNull(),
                                connectionMethod = method.name,
                                portProfile = GuidedPort.encode(ports),
                                portCount = ports.size.toLong(),
                                diagramX = 180.0 * created.value.size,
                                oltDriverId = model?.oltDriver?.name,
                            )
                            created.value = created.value + device
                            initialDeviceCredentials(device, username, secret)?.let { logins.value = logins.value + it }
                            model = null; ports = emptyList(); name = ""; address = ""; port = ""; username = ""; secret = ""
                        },
                        enabled = name.isNotBlank() && ports.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().testTag("guided_add_device"),
                    ) { Text("Add device") }
                } else {
                    // Endpoint names come from linkable, so they cover both stored and unsaved
                    // devices.
                    links.value.forEach { link ->
                        val fromName = linkable.firstOrNull { it.id == link.fromAssetId }?.name
                        val toName = linkable.firstOrNull { it.id == link.toAssetId }?.name
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("$fromName · ${link.fromPort} → $toName · ${link.toPort}", Modifier.weight(1f))
                            TextButton(onClick = { links.value = links.value - link }, content = removeTextButton)
                        }
                    }
                    HorizontalDivider()
                    // A new source device clears its port, since ports belong to the device; the
                    // target port is cleared in the same way below.
                    GuidedChoice("From device", from, linkable, { it.name }) { from = it; fromPort = null }
                    GuidedChoice("From port", fromPort, freePorts(from), { "${it.name} · ${it.kind.label}" }) { fromPort = it }
                    // The current source is left out of the targets, which prevents linking a
                    // device to itself.
                    GuidedChoice("To device", to, linkable.filter { it.id != from?.id }, { it.name }) { to = it; toPort = null }
                    GuidedChoice("To port", toPort, freePorts(to), { "${it.name} · ${it.kind.label}" }) { toPort = it }
                    GuidedChoice("Medium", medium, GuidedMedium.entries, { it.label }) { medium = it }
                    // Delegated vars cannot be smart-cast, so they are copied into local vals that
                    // the null checks and the click lambda can use.
                    val source = from
                    val target = to
                    val sourcePort = fromPort
                    val targetPort = toPort
                    OutlinedButton(
                        onClick = {
                            if (source != null && target != null && sourcePort != null && targetPort != null) {
                                // Each link is a PATCH connection with the chosen medium. Only the
                                // ports are cleared afterwards, so several links between the same
                                // two devices can be added quickly; the ports just used drop out
                                // of freePorts.
                                links.value = links.value + PortConnection(
                                    id = "conn_${UUID.randomUUID()}",
                                    popId = popId,
                                    fromAssetId = source.id,
                                    fromPort = sourcePort.name,
                                    toAssetId = target.id,
                                    toPort = targetPort.name,
                                    connectionType = ConnectionType.PATCH.name,
                                    medium = medium.name,
                                )
                                fromPort = null
                                toPort = null
                            }
                        },
                        enabled = source != null && target != null && sourcePort != null && targetPort != null && GuidedPort.canLink(sourcePort, targetPort, medium),
                        modifier = Modifier.fillMaxWidth(),
                        content = addLinkOutlinedButton,
                    )
                }
                // Shown under either step, so a failed Done is visible in the link step where it
                // was pressed.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (!connecting) {
                // Continue needs at least one new device; existing equipment alone cannot start
                // the link step.
                TextButton(onClick = { connecting = true }, enabled = created.value.isNotEmpty(), content = continueSetupButton)
            } else {
                // saving is set before the coroutine starts, which at once disables Done, Back and
                // outside dismissal; the old error is cleared so only this attempt's message
                // shows.
                TextButton(
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            completeCoreSetup(onSave, created, links, saving, onSaveCredentials, ads, onComplete, logins, error)
                        }
                    },
                    enabled = !saving.value,
                    modifier = Modifier.testTag("guided_core_done"),
                    content = doneButton,
                )
            }
        },
        dismissButton = {
            if (!connecting) TextButton(onClick = onDismiss, content = cancelSetupButton)
            else TextButton(onClick = { connecting = false }, enabled = !saving.value, content = backButton)
        },
    )
}
