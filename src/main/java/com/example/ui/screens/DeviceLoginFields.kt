/*
 * Renders the address, port, username and secret inputs of the network device form and derives the
 * connection settings that go with them. The composable trims or filters each edit before passing
 * it to the caller's callbacks, so the field state lives with the caller. devicePortLabel names
 * the port field, deviceConnectionMethod picks a method per asset type, and
 * initialDeviceCredentials builds a DeviceCredentials from a saved asset plus the typed login.
 * SNMP v2c changes all three: it hides the username, relabels the secret, and routes the secret
 * into the community string.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.domain.OltDriver
import com.example.model.AssetType
import com.example.model.ConnectionMethod
import com.example.model.NetworkAsset
import com.example.security.DeviceCredentials
import com.example.ui.components.boxShapeMedium

/**
 * Connection credential fields for **Add / Edit network device**.
 *
 * - Address and port share one row; the port label depends on the device type and connection method.
 * - **SNMP v2c:** the username field is hidden and the secret field holds the community string.
 */
@Composable
fun DeviceLoginFields(
    type: AssetType,
    method: ConnectionMethod,
    address: String,
    onAddress: (String) -> Unit,
    port: String,
    onPort: (String) -> Unit,
    username: String,
    onUsername: (String) -> Unit,
    secret: String,
    onSecret: (String) -> Unit,
    addressLabel: String = "Management IP or hostname",
) {
    // This one flag drives both the hidden username field and the secret label, so the two always
    // switch together.
    val isSnmp = method == ConnectionMethod.SNMP_V2C
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Address edits are cut to 120 characters; with weights 1.6 and 0.9, the address gets
            // about 64% of the row width (1.6 / 2.5).
            OutlinedTextField(
                value = address,
                onValueChange = { onAddress(it.take(120)) },
                label = { Text(addressLabel) },
                singleLine = true,
                shape = boxShapeMedium,
                modifier = Modifier.weight(1.6f),
            )
            // Non-digits are dropped before the cut to five characters, so pasting "80a80" yields
            // "8080"; no range check happens here, so "99999" is accepted.
            OutlinedTextField(
                value = port,
                onValueChange = { onPort(it.filter { c -> c.isDigit() }.take(5)) },
                label = { Text(devicePortLabel(type, method)) },
                singleLine = true,
                shape = boxShapeMedium,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.weight(0.9f),
            )
        }
        if (!isSnmp) {
            OutlinedTextField(
                value = username,
                onValueChange = { onUsername(it.take(80)) },
                label = { Text("Username") },
                singleLine = true,
                shape = boxShapeMedium,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The secret is masked and capped at 128 characters, and surrounding spaces are kept
        // exactly as typed.
        OutlinedTextField(
            value = secret,
            onValueChange = { onSecret(it.take(128)) },
            label = { Text(if (isSnmp) "SNMP community" else "Password") },
            singleLine = true,
            shape = boxShapeMedium,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Branches are tried in order, so a MikroTik router gets "API port" even when its method is
 * SNMP_V2C or a Telnet method.
 */
fun devicePortLabel(type: AssetType, method: ConnectionMethod): String = when {
    type == AssetType.MIKROTIK_ROUTER -> "API port"
    method == ConnectionMethod.OLT_TELNET || method == ConnectionMethod.BDCOM_SWITCH_TELNET -> "Telnet port"
    method == ConnectionMethod.OLT_WEB ||
        method == ConnectionMethod.VSOL_EPON_WEB ||
        method == ConnectionMethod.AVEIS_SWITCH_WEB -> "Web port"
    method == ConnectionMethod.SNMP_V2C -> "SNMP port"
    else -> "Port"
}

fun deviceConnectionMethod(
    type: AssetType,
    oltDriver: OltDriver?,
    switchMethod: ConnectionMethod,
): ConnectionMethod =
    when (type) {
        AssetType.MIKROTIK_ROUTER -> ConnectionMethod.ROUTEROS_API
        // An OLT with no driver chosen yet falls back to NONE rather than failing.
        AssetType.OLT -> oltDriver?.method ?: ConnectionMethod.NONE
        AssetType.MANAGED_SWITCH -> switchMethod
        else -> ConnectionMethod.NONE
    }

fun initialDeviceCredentials(
    asset: NetworkAsset,
    username: String,
    secret: String,
): DeviceCredentials? {
    // A username of only spaces counts as empty because it uses isBlank, but a secret of only
    // spaces does not because it uses isEmpty.
    if (username.isBlank() && secret.isEmpty()) return null
    val host = asset.managementAddress?.trim().orEmpty()
    if (host.isEmpty()) return null
    // Under SNMP the secret is trimmed and stored as the community, and the username and password
    // are emptied; otherwise the password is kept untrimmed.
    val snmp = asset.parsedMethod == ConnectionMethod.SNMP_V2C
    // The port becomes null when it is absent or outside 1..65535, so 70000 gives null and 8728 is
    // kept.
    return DeviceCredentials(
        deviceId = asset.id,
        username = if (snmp) "" else username.trim(),
        password = if (snmp) "" else secret,
        snmpCommunity = if (snmp) secret.trim() else "",
        useRouterOsApi = asset.parsedType == AssetType.MIKROTIK_ROUTER,
        useOltTelnet = asset.parsedType == AssetType.OLT && asset.parsedMethod == ConnectionMethod.OLT_TELNET,
        directHost = host,
        directPort = asset.managementPort?.toInt()?.takeIf { it in 1..65535 },
    )
}
