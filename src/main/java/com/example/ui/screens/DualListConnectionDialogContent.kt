/*
 * Renders the scrollable body of a dialog that links a source asset port to a destination asset
 * port, optionally over a fiber cable core. The caller owns every selection as a MutableState, and
 * the chips and text fields here read and write those holders directly. The port lists are rebuilt
 * on each recomposition from the selected asset's available ports and the current filter text. The
 * caller passes in validation and coreNumber already computed, and this code only displays them.
 * The core and length inputs appear only once a cable is chosen.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.example.model.ConnectionType
import com.example.model.FiberCable
import com.example.model.NetworkAsset
import com.example.model.PortConnection
import com.example.model.Tia598FiberColors
import com.example.ui.components.FiberCoreBadge
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.electricBlue
import com.example.ui.theme.electricBlueLight
import com.example.ui.theme.midnightBorderSubtle
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.inkSecondary
import com.example.ui.theme.signalGreenLight
import com.example.ui.theme.sunsetOrange
import com.example.ui.theme.sunsetOrangeContainer
import com.example.ui.theme.sunsetOrangeLight

// Body of the dual-list connection dialog's content: the source and destination asset,
// port and filter pickers, the cable and core section, and the validation messages.
@Composable
internal fun DualListConnectionDialogContent(
    assets: List<NetworkAsset>,
    cables: List<FiberCable>,
    connections: List<PortConnection>,
    coreNumber: Int,
    validation: com.example.model.ConnectionValidationResult,
    sourceAssetState: MutableState<NetworkAsset?>,
    sourcePortState: MutableState<String>,
    sourcePortFilterState: MutableState<String>,
    destinationAssetState: MutableState<NetworkAsset?>,
    destinationPortState: MutableState<String>,
    destinationPortFilterState: MutableState<String>,
    selectedCableState: MutableState<FiberCable?>,
    typeState: MutableState<ConnectionType>,
    coreNumberState: MutableState<String>,
    lengthState: MutableState<String>,
) {
    // Caps the body at 460dp so a long form scrolls inside the dialog instead of pushing it off
    // screen.
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("SOURCE", color = electricBlueLight, style = MaterialTheme.typography.labelMedium)
        
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Items are keyed by asset id, so a chip keeps its identity when the asset list
            // reorders. Two assets sharing an id would give duplicate keys, which a lazy list
            // rejects at runtime. Each helper returns a function that is called with the item
            // scope and the index.
            items(assets.size, key = { "from_${assets[it].id}" }) { index ->
                DualListFromAssetItem(assets, sourceAssetState, sourcePortState)(this, index)
            }
        }
        
        // The filter text is read once here, and that value drives the port filtering below in the
        // same composition as the text field.
        val localSourceFilter = sourcePortFilterState.value
        androidx.compose.material3.OutlinedTextField(
            value = sourcePortFilterState.value,
            onValueChange = { sourcePortFilterState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Filter source ports") },
            singleLine = true,
            shape = boxShapeMedium
        )
        // A blank filter keeps every port. Otherwise the match is a case-insensitive substring
        // test, so "ge1" keeps "GE1/0/1". With no source asset selected, the list is empty and the
        // row shows no chips.
        val filteredSourcePorts = sourceAssetState.value?.availablePorts()?.filter {
            localSourceFilter.isBlank() || it.contains(localSourceFilter, ignoreCase = true)
        } ?: emptyList()
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // These chips have no key, so they are tracked by position. Narrowing the filter
            // shifts which port sits at each index.
            items(filteredSourcePorts.size) { index ->
                DualListFromPortItem(
                    filteredSourcePorts,
                    connections,
                    sourceAssetState,
                    sourcePortState
                )(this, index)
            }
        }
        
        HorizontalDivider(color = midnightBorderSubtle)
        
        Text("DESTINATION", color = electricBlueLight, style = MaterialTheme.typography.labelMedium)
        
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // This is the same keying as the source row, with a different prefix, and it writes to
            // the destination asset and port states.
            items(assets.size, key = { "to_${assets[it].id}" }) { index ->
                DualListToAssetItem(assets, destinationAssetState, destinationPortState)(this, index)
            }
        }
        
        val localDestFilter = destinationPortFilterState.value
        androidx.compose.material3.OutlinedTextField(
            value = destinationPortFilterState.value,
            onValueChange = { destinationPortFilterState.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Filter destination ports") },
            singleLine = true,
            shape = boxShapeMedium
        )
        // This is the same blank-or-substring filter as the source side, applied to the
        // destination asset's available ports.
        val filteredDestinationPorts = destinationAssetState.value?.availablePorts()?.filter {
            localDestFilter.isBlank() || it.contains(localDestFilter, ignoreCase = true)
        } ?: emptyList()
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The destination chips use PortChipItem, given the filtered ports, the existing
            // connections and the destination states, and are also keyed by position.
            items(filteredDestinationPorts.size) { index ->
                PortChipItem(
                    filteredDestinationPorts,
                    connections,
                    destinationAssetState,
                    destinationPortState
                )(this, index)
            }
        }
        
        HorizontalDivider(color = midnightBorderSubtle)
        
        Text("CABLE & CORE", color = electricBlueLight, style = MaterialTheme.typography.labelMedium)
        
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The "no cable" chip first, then one chip per cable; picking one sets the link type.
            dualListConnectionRow(cables, selectedCableState, typeState, this)
        }
        
        // Core Number Input and Strand length
        if (selectedCableState.value != null) {
            // This row is composed only while a cable is selected. Clearing the cable removes both
            // fields, but their state values are kept.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Non-digit characters are stripped on input, so pasting "1a2" stores "12". The
                // label's !! relies on the null check above, read in the same composition. The
                // field itself does not clamp the value to the 1..coreCount range it shows.
                androidx.compose.material3.OutlinedTextField(
                    value = coreNumberState.value,
                    onValueChange = { coreNumberState.value = it.filter { char -> char.isDigit() } },
                    modifier = Modifier.weight(1f),
                    label = { Text("Core 1..${selectedCableState.value!!.coreCount}") },
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Number),
                    singleLine = true,
                    shape = boxShapeMedium
                )
                // The length field accepts any text. The Decimal keyboard only changes the
                // on-screen keys, so parsing is left to whoever reads lengthState. The 1f and 0.7f
                // weights give the core field the wider share of the row.
                androidx.compose.material3.OutlinedTextField(
                    value = lengthState.value,
                    onValueChange = { lengthState.value = it },
                    modifier = Modifier.weight(0.7f),
                    label = { Text("Length") },
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Decimal),
                    singleLine = true,
                    shape = boxShapeMedium
                )
            }
            
            // The badge uses the coreNumber parameter, not the raw text field, and appears only
            // for positive values. A value of 0 hides it, and the color name comes from the
            // TIA-598 table for that core.
            if (coreNumber > 0) {
                FiberCoreBadge(coreNumber, Tia598FiberColors.colorNameForCore(coreNumber))
            }
        }
        
        // Error warnings
        if (!validation.isValid && validation.errorMessage != null) {
            // An error takes precedence. It is shown with an orange border only when validation
            // fails and carries a message. An invalid result with no error message falls through
            // to the warning branch.
            Surface(
                shape = boxShapeMedium,
                color = sunsetOrangeContainer,
                border = BorderStroke(1.dp, sunsetOrange)
            ) {
                Text(
                    validation.errorMessage,
                    modifier = Modifier.padding(10.dp),
                    color = sunsetOrangeLight,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        } else if (validation.warningMessage != null) {
            // A warning is shown without a border, and it can appear even when validation passes.
            Surface(
                shape = boxShapeMedium,
                color = sunsetOrangeContainer
            ) {
                Text(
                    validation.warningMessage,
                    modifier = Modifier.padding(10.dp),
                    color = sunsetOrangeLight,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
