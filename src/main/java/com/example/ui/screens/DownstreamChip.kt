/*
 * Renders the downstream-trace filter chip for one asset in a lazy list. invoke looks up the asset
 * by index and compares it with the UI state's active trace to decide whether the chip shows as
 * selected. It also wires the click to onTraceDownstream, together with the PON filter. The icon
 * and the name label are small private composables passed as slots to FilterChip.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.model.NetworkAsset
import com.example.model.TraceDirection
import com.example.ui.components.assetIcon
import com.example.ui.components.boxShapeSmall
import com.example.ui.components.minimalFilterChipBorder
import com.example.ui.components.minimalFilterChipColors
import com.example.viewmodel.FiberOpsUiState

/** Item content for the downstream trace chips; selected while this asset is traced downstream. */
internal class DownstreamChip(
    private val items: List<NetworkAsset>,
    private val uiState: FiberOpsUiState,
    private val onTraceDownstream: (NetworkAsset, String?) -> Unit,
    private val selectedPonFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val asset = items[index]
        val activeTrace = uiState.activeTrace
        // Selected only when a trace is active, it started from this asset's id, and it runs
        // downstream; a trace from this same asset in the other direction leaves the chip
        // unselected.
        val isTracing = activeTrace != null &&
            activeTrace.startAsset?.id == asset.id &&
            activeTrace.direction == TraceDirection.DOWNSTREAM_TO_SUBSCRIBERS

        val colors = minimalFilterChipColors()
        val border = minimalFilterChipBorder(isTracing)
        val chipModifier = Modifier.testTag("trace_downstream_chip_${asset.id}")
        // Keyed on the callback and the asset so the handler survives recomposition.
        // selectedPonFilter is read inside the lambda, so a click passes the filter value current
        // at click time even though the filter is not a remember key.
        val traceAction = remember(onTraceDownstream, asset) {
            val handler: () -> Unit = {
                onTraceDownstream(asset, selectedPonFilter.value)
            }
            handler
        }
        val leadingIcon = @Composable { TraceDownstreamIcon(asset) }

        FilterChip(
            selected = isTracing,
            onClick = traceAction,
            label = { TraceDownstreamLabel(asset) },
            modifier = chipModifier,
            leadingIcon = leadingIcon,
            shape = boxShapeSmall,
            colors = colors,
            border = border,
        )
    }
}

@Composable
private fun TraceDownstreamIcon(asset: NetworkAsset) {
    // The icon follows the asset's parsed type and carries no content description, so the asset
    // name in the label is the chip's only text.
    Icon(imageVector = assetIcon(asset.parsedType), contentDescription = null, modifier = Modifier.size(14.dp))
}

@Composable
private fun TraceDownstreamLabel(asset: NetworkAsset) {
    Text(asset.name)
}
